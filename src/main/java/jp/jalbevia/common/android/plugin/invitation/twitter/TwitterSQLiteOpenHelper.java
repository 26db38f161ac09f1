/*
 * SQLiteOpenHelper that creates a single table with columns for a follower's id, name, description
 * and icon URL. The caller's name and version choose the database file and the schema version.
 */
package jp.jalbevia.common.android.plugin.invitation.twitter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 
 * フォロワーデータを保存するDB(twitter_followers_table)
 * 
 */
public class TwitterSQLiteOpenHelper extends SQLiteOpenHelper {

	/**
	* コンストラクタ
	* 
	* @param context
	* @param name
	* @param factory
	* @param version
	*/
	public TwitterSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table has no key or unique constraint, so the same twitter_id can appear in more
		// than one row.
		db.execSQL("CREATE TABLE twitter_followers_table (twitter_id INTEGER, twitter_name TEXT, "
				+ "twitter_description TEXT, twitter_user_icon_url TEXT)");
	}

	/**
	 * A version bump leaves the existing table and its rows as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
