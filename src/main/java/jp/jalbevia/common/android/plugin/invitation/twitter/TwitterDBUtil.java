/*
 * Stores Twitter followers as rows of twitter_followers_table in a SQLite database and reads them
 * back as InvitationData. loadAllData appends every row to the caller's list, and
 * insertFollowersRecord writes one row for each valid entry. Each call builds its own helper,
 * opens the database and closes it at the end. SQL NULL text columns come back as empty strings.
 */
package jp.jalbevia.common.android.plugin.invitation.twitter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.jalbevia.common.android.plugin.invitation.InvitationData;
import jp.jalbevia.common.android.util.LogUtil;
import jp.jalbevia.common.android.util.Util;

/**
 * 
 * TwitterDB操作
 * 
 */
public class TwitterDBUtil {

	/** DEBUG */
	private static final String TAG = TwitterDBUtil.class.getSimpleName();

	/**
	* SQLiteWriteableDatabase取得
	* 
	* @return SQLiteDatabase
	*/
	private static SQLiteDatabase getSQLiteWritableDatabase() {
		// Both accessors build a new helper for "twitterFollowers.db", version 1, so reads and
		// writes reach the same file.
		TwitterSQLiteOpenHelper helper = new TwitterSQLiteOpenHelper(Util.getApplicationContext(),
																														"twitterFollowers.db", null, 1);
		return helper.getWritableDatabase();
	}

	/**
	* SQLiteReadableDatabase取得
	* 
	* @return SQLiteDatabase
	*/
	private static SQLiteDatabase getSQLiteReadableDatabase() {
		TwitterSQLiteOpenHelper helper = new TwitterSQLiteOpenHelper(Util.getApplicationContext(),
																														"twitterFollowers.db", null, 1);
		return helper.getReadableDatabase();
	}

	/**
	* DB全データ取得
	* 
	* @param list
	* 
	*/
	public static void loadAllData(List<InvitationData> list) {
		LogUtil.d(TAG, "loadAllData");
		SQLiteDatabase db = getSQLiteReadableDatabase();

		// Queries all columns with no selection or ordering, so rows arrive in whatever order
		// SQLite returns them.
		Cursor cursor = db.query("twitter_followers_table", null, null, null, null, null, null);
		LogUtil.d(TAG, "loadAllData cursor.getCount():" + cursor.getCount());
		// The cursor starts before the first row, so an empty table adds nothing to the list.
		while (cursor.moveToNext()) {
			InvitationData data = new InvitationData();
			// The ID is written as a decimal string by getInsertValues and read back here with
			// getLong.
			data.setID(cursor.getLong(cursor.getColumnIndex("twitter_id")));
			data.setName(getColomnString(cursor, "twitter_name"));
			data.setDescription(getColomnString(cursor, "twitter_description"));
			data.setUserIconURL(getColomnString(cursor, "twitter_user_icon_url"));
			// Rows are appended, so entries already in the caller's list are kept and not checked
			// against these.
			list.add(data);
		}
		db.close();
		LogUtil.d(TAG, "loadAllData list.size():" + list.size());
	}

	/**
	* カラム内の値を空じゃない文字列で取得する
	* 
	* @param cursor
	* @param colomn
	* @return String
	*/
	private static String getColomnString(Cursor cursor, String colomn) {
		// Turns a SQL NULL into "" so name, description and icon URL are never null strings.
		if (cursor.isNull(cursor.getColumnIndex(colomn))) {
			return "";
		} else {
			return cursor.getString(cursor.getColumnIndex(colomn));
		}
	}

	/**
	* フォロワーごとのレコードを挿入する
	* 
	* @param list
	*/
	public static void insertFollowersRecord(List<InvitationData> list) {
		SQLiteDatabase db = getSQLiteWritableDatabase();
		for (int i = 0; i < list.size(); i++) {
			InvitationData data = list.get(i);
			// Skips an entry whose ID is 0 or whose name Util.isEmpty reports as empty, so it is
			// never written.
			if (data.getID() == 0 || Util.isEmpty(data.getName())) {
				continue;
			}
			db.insert("twitter_followers_table", null, getInsertValues(data));
		}
		db.close();
	}

	/**
	* 登録する値をセット
	*/
	private static ContentValues getInsertValues(InvitationData data) {
		ContentValues values = new ContentValues();
		// The long ID is stored as its decimal text; for example, 12345L becomes "12345".
		values.put("twitter_id", String.valueOf(data.getID()));
		values.put("twitter_name", data.getName());
		values.put("twitter_description", data.getDescription());
		values.put("twitter_user_icon_url", data.getUserIconURL());
		return values;
	}
}
