/*
 * Creates and opens the SQLite file that holds one table of upload targets, one row per movie id,
 * and carries existing rows across a schema change. SQLiteOpenHelper calls onCreate to build the
 * table from CREATE_TABLE_UPLOAD_TABLE_SQL, and calls onUpgrade when the stored version is older
 * than DB_VER. For a version 1 store, onUpgrade reads every row into UploadTargetsDataV1 objects
 * and converts each to UploadTargetsData with a numeric movie id. It then drops and recreates the
 * table and reinserts the rows through DbManager.getContentValues. The column constants are shared
 * with DbManager, which does all everyday reads and writes.
 */
package jp.co.dalrizo.openrec.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalrizo.openrec.util.LogUtils;

/**
 * DbManager builds instances with the application context; SQLiteOpenHelper opens the file lazily,
 * so onCreate and onUpgrade run on the first getWritableDatabase or getReadableDatabase call, not
 * in the constructor.
 */
public class DBHelper extends SQLiteOpenHelper {
    static final String TAG = DBHelper.class.getName();

    //DB情報
    static final String DBNAME = "openrec.db";
    /**
     * Version handed to SQLiteOpenHelper; raising it makes the helper call onUpgrade with the
     * stored version as oldVersion and this value as newVersion, and onUpgrade acts only when
     * newVersion equals it.
     */
    static final int DB_VER = 1;

    //テーブル名
    static final String TABLE_UPLOAD_TARGETS = "openrec_upload_targets";

    /**
     * Each value is the SQL column name used by the create statement, by the cursor readers in
     * both classes and by DbManager.getContentValues; changing a value without a migration leaves
     * existing tables with the old name.
     */
    static final String COLUMN_MOVIE_ID = "movie_id";
    static final String COLUMN_REFERENCE_ID = "reference_id";
    static final String COLUMN_VIDEO_UNIQUE_KEY = "video_unique_key";
    static final String COLUMN_HALF_VIDEO_MD5 = "video_md5";
    static final String COLUMN_TWITTER_FLAG = "twitter_flag";
    static final String COLUMN_FACEBOOK_FLAG = "facebook_flag";
    static final String COLUMN_OPENREC_FLAG = "openrec_flag";
    static final String COLUMN_YOUTUBE_FLAG = "youtube_flag";
    static final String COLUMN_NICONICO_FLAG = "niconico_flag";
    static final String COLUMN_METATAGS = "metatags";
    static final String COLUMN_RETRY_COUNT = "retry_count";
    static final String COLUMN_RESULT_ORIGINAL_THUMB = "result_original_thumb";
    static final String COLUMN_RESULT_BIG_THUMB = "result_big_thumb";
    static final String COLUMN_RESULT_MIDDLE_THUMB = "result_middle_thumb";
    static final String COLUMN_RESULT_SMALL_THUMB = "result_small_thumb";
    static final String COLUMN_RESULT_VIDEO = "result_video";
    static final String COLUMN_RESULT_SUBVIDEO = "result_subvideo";
    static final String COLUMN_RESULT_API = "notify_upload_api_result";
    static final String COLUMN_RESULT_API_TPY = "notify_upload_api_result_tpy";
    static final String COLUMN_RESULT_VIDEO_NICONICO = "result_video_niconico";
    static final String COLUMN_RESULT_VIDEO_YOUTUBE = "result_video_youtube";
    static final String COLUMN_YOUTUBE_VIDEO_ID = "youtube_video_id";
    static final String COLUMN_SUBVIDEO_TYPE = "subvideo_type";
    static final String COLUMN_METADATA = "meta_data";
    static final String COLUMN_FILE_NAME_PREFIX = "file_name_prefix";
    static final String COLUMN_INITIAL_UPLOADING_STATUS = "initial_uploading_status";


    /**
     * movie_id is TEXT UNIQUE, so a second insert with the same id fails, and through TEXT
     * affinity an int movie id put via ContentValues is stored as text, so 42 is kept as '42'.
     * Column order here need not follow the constant order, because every reader looks columns up
     * by name.
     */
    static final String CREATE_TABLE_UPLOAD_TABLE_SQL =
            "create TABLE IF NOT EXISTS " + TABLE_UPLOAD_TARGETS + "(" +
                     "" + COLUMN_MOVIE_ID + " TEXT UNIQUE," +
                     "" + COLUMN_REFERENCE_ID + " TEXT," +
                     "" + COLUMN_HALF_VIDEO_MD5 + " TEXT," +
                     "" + COLUMN_TWITTER_FLAG + " INTEGER," +
                     "" + COLUMN_FACEBOOK_FLAG + " INTEGER," +
                     "" + COLUMN_OPENREC_FLAG + " INTEGER," +
                     "" + COLUMN_YOUTUBE_FLAG + " INTEGER," +
                     "" + COLUMN_NICONICO_FLAG + " INTEGER," +
                     "" + COLUMN_METATAGS + " TEXT," +
                     "" + COLUMN_RETRY_COUNT + " INTEGER," +
                     "" + COLUMN_RESULT_ORIGINAL_THUMB + " INTEGER," +
                     "" + COLUMN_RESULT_BIG_THUMB + " INTEGER," +
                     "" + COLUMN_RESULT_MIDDLE_THUMB + " INTEGER," +
                     "" + COLUMN_RESULT_SMALL_THUMB + " INTEGER," +
                     "" + COLUMN_RESULT_VIDEO + " INTEGER," +
                     "" + COLUMN_RESULT_SUBVIDEO + " INTEGER," +
                     "" + COLUMN_RESULT_API + " INTEGER," +
                     "" + COLUMN_RESULT_API_TPY + " INTEGER," +
                     "" + COLUMN_RESULT_VIDEO_NICONICO + " INTEGER," +
                     "" + COLUMN_RESULT_VIDEO_YOUTUBE + " INTEGER," +
                     "" + COLUMN_YOUTUBE_VIDEO_ID + " TEXT," +
                     "" + COLUMN_SUBVIDEO_TYPE + " INTEGER," +
                     "" + COLUMN_METADATA + " TEXT," +
                     "" + COLUMN_FILE_NAME_PREFIX + " TEXT," +
                     "" + COLUMN_INITIAL_UPLOADING_STATUS + " INTEGER," +
                     "" + COLUMN_VIDEO_UNIQUE_KEY + " TEXT" +
                    " );";

    /**
     * Used only by onUpgrade, after the rows to keep have been read into memory.
     */
    static final String DROP_TABLE =
            "drop table " + TABLE_UPLOAD_TARGETS + ";";


    /**
     * The null cursor factory makes queries return SQLite's default Cursor type.
     */
    DBHelper(Context context) {
        super(context, DBNAME, null, DB_VER);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtils.LOGD(TAG, "onCreate");
        // Runs when the file has no stored version yet, and again from onUpgrade right after
        // DROP_TABLE; IF NOT EXISTS makes a repeat call leave an existing table as it is.
        db.execSQL(CREATE_TABLE_UPLOAD_TABLE_SQL);
    }

    /**
     * Runs while SQLiteOpenHelper is opening the file, so all work here goes through the database
     * argument.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // for version check
        if (DB_VER != newVersion) {
            // Any newVersion other than DB_VER leaves the stored table untouched.
            return;
        }

        // Switches on the stored version; only version 1 has a migration, and any other oldVersion
        // falls to default and keeps the table as it is.
        switch (oldVersion) {
            case 1:

                // The rows must be read before DROP_TABLE, because dropping discards them; a row
                // that fails to read or convert is left out of this list and so is gone after the
                // drop. For example, movie_id '42' comes back as 42, while 'abc' is skipped.
                List<UploadTargetsData> uploadTargetsDataList = getUploadTargetsDataListV1(database);
                // テーブルの全削除
                database.execSQL(DROP_TABLE);
                // 新しいテーブル作成
                onCreate(database);
                // データ更新
                insertUploadTargetsDataList(database, uploadTargetsDataList);
                break;
            default:
                break;
        }
    }

    /**
     * トランザクションで登録する
     */
    void insertUploadTargetsDataList(SQLiteDatabase database, List<UploadTargetsData> uploadTargetsDataList) {
        // All rows go into one transaction. A row that fails to insert is logged and skipped, and
        // the rest are still committed. The rows go through the database onUpgrade was given, as
        // getWritableDatabase must not be called while that database is being opened.
        SQLiteDatabase db = null;
        try {
            db = database;
            // A null database returns before beginTransaction, and the finally block then skips
            // endTransaction as well.
            if (db == null) {
                return;
            }
            db.beginTransaction();
            for (UploadTargetsData uploadTargetsData : uploadTargetsDataList) {
                try {
                    // Same ContentValues mapping DbManager uses for new inserts. Two old rows
                    // whose ids parse to one number, such as '7' and '07', both become 7, so the
                    // second one hits the UNIQUE constraint.
                    ContentValues cv = DbManager.getContentValues(uploadTargetsData);
                    db.insertOrThrow(TABLE_UPLOAD_TARGETS, null, cv);
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, e);
                }
            }
            // Reached only if nothing outside the per-row catch threw; it marks the rows inserted
            // so far for commit.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // An exception that leaves the loop skips setTransactionSuccessful, so endTransaction
            // below rolls back every row inserted before it.
            LogUtils.LOGD(TAG, Log.getStackTraceString(e));
        } finally {
            if (db != null) {
                try {
                    // Commits if setTransactionSuccessful ran, otherwise rolls back; the database
                    // is not closed here because it belongs to the open call in progress.
                    db.endTransaction();
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, e);
                }
            }
        }
    }

    /**
     * バージョン1の全データを取得して返す
     */
    List<UploadTargetsData> getUploadTargetsDataListV1(SQLiteDatabase database) {
        // Version 1 used the same column names, so the current constants select them; the sort is
        // on the text movie id, so '10' comes before '9'.
        String query = "SELECT  * FROM " + TABLE_UPLOAD_TARGETS + " ORDER BY " + COLUMN_MOVIE_ID + " ASC";
        Cursor c = null;

        List<UploadTargetsData> uploadTargetsDataList = new ArrayList<UploadTargetsData>();
        try {
            // Queries the database passed in and never closes it, because onUpgrade goes on to
            // drop and refill the table through the same handle.
            c = database.rawQuery(query, null);

            // isEof is true while the cursor is on a row; moveToFirst gives false on an empty
            // table, so the loop is skipped and an empty list is returned.
            boolean isEof = c.moveToFirst();

            while (isEof) {
                try {
                    UploadTargetsDataV1 uploadTargetsDataV1 = getUploadTargetsDataV1(c);
                    // A movie id that is null or not a whole number makes upgradeFromV1 throw; the
                    // catch below drops only that row and the loop continues.
                    UploadTargetsData uploadTargetsData = upgradeFromV1(uploadTargetsDataV1);
                    uploadTargetsDataList.add(uploadTargetsData);
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, e);
                }

                isEof = c.moveToNext();
            }
        } catch (Exception e) {
            // A failing query lands here, and the method returns whatever rows were collected
            // before the failure, possibly none.
            LogUtils.LOGE(TAG, e);
        } finally {
            finallyCursor(c);
        }

        return uploadTargetsDataList;
    }

    /**
     * バージョン1のカーソルからデータを作成して返す
     */
    static UploadTargetsDataV1 getUploadTargetsDataV1(Cursor c) {
        // Every column is looked up by name; movie_id is kept as the stored string, and its
        // conversion to a number happens later in upgradeFromV1.
        UploadTargetsDataV1 uploadTargetsDataV1 = new UploadTargetsDataV1();
        uploadTargetsDataV1.movie_id = c.getString(c.getColumnIndex(COLUMN_MOVIE_ID));
        uploadTargetsDataV1.reference_id = c.getString(c.getColumnIndex(COLUMN_REFERENCE_ID));
        uploadTargetsDataV1.video_md5 = c.getString(c.getColumnIndex(COLUMN_HALF_VIDEO_MD5));
        uploadTargetsDataV1.twitter_flag = c.getInt(c.getColumnIndex(COLUMN_TWITTER_FLAG));
        uploadTargetsDataV1.facebook_flag = c.getInt(c.getColumnIndex(COLUMN_FACEBOOK_FLAG));
        uploadTargetsDataV1.openrec_flag = c.getInt(c.getColumnIndex(COLUMN_OPENREC_FLAG));
        uploadTargetsDataV1.youtube_flag = c.getInt(c.getColumnIndex(COLUMN_YOUTUBE_FLAG));
        uploadTargetsDataV1.niconico_flag = c.getInt(c.getColumnIndex(COLUMN_NICONICO_FLAG));
        uploadTargetsDataV1.metatags = c.getString(c.getColumnIndex(COLUMN_METATAGS));
        uploadTargetsDataV1.retry_count = c.getInt(c.getColumnIndex(COLUMN_RETRY_COUNT));
        uploadTargetsDataV1.result_original_thumb = c.getInt(c.getColumnIndex(COLUMN_RESULT_ORIGINAL_THUMB));
        uploadTargetsDataV1.result_big_thumb = c.getInt(c.getColumnIndex(COLUMN_RESULT_BIG_THUMB));
        uploadTargetsDataV1.result_middle_thumb = c.getInt(c.getColumnIndex(COLUMN_RESULT_MIDDLE_THUMB));
        uploadTargetsDataV1.result_small_thumb = c.getInt(c.getColumnIndex(COLUMN_RESULT_SMALL_THUMB));
        uploadTargetsDataV1.result_video = c.getInt(c.getColumnIndex(COLUMN_RESULT_VIDEO));
        uploadTargetsDataV1.result_subvideo = c.getInt(c.getColumnIndex(COLUMN_RESULT_SUBVIDEO));
        uploadTargetsDataV1.notify_upload_api_result = c.getInt(c.getColumnIndex(COLUMN_RESULT_API));
        uploadTargetsDataV1.notify_upload_tpy_api_result = c.getInt(c.getColumnIndex(COLUMN_RESULT_API_TPY));
        uploadTargetsDataV1.niconico_upload_result = c.getInt(c.getColumnIndex(COLUMN_RESULT_VIDEO_NICONICO));
        uploadTargetsDataV1.youtube_upload_result = c.getInt(c.getColumnIndex(COLUMN_RESULT_VIDEO_YOUTUBE));
        uploadTargetsDataV1.youtube_video_id = c.getString(c.getColumnIndex(COLUMN_YOUTUBE_VIDEO_ID));
        uploadTargetsDataV1.subvideo_type = c.getInt(c.getColumnIndex(COLUMN_SUBVIDEO_TYPE));
        uploadTargetsDataV1.meta_data = c.getString(c.getColumnIndex(COLUMN_METADATA));
        uploadTargetsDataV1.file_name_prefix = c.getString(c.getColumnIndex(COLUMN_FILE_NAME_PREFIX));
        uploadTargetsDataV1.initial_uploading_status = c.getInt(c.getColumnIndex(COLUMN_INITIAL_UPLOADING_STATUS));
        uploadTargetsDataV1.video_unique_key = c.getString(c.getColumnIndex(COLUMN_VIDEO_UNIQUE_KEY));

        return uploadTargetsDataV1;
    }

    /**
     * カーソルを閉じる
     */
    static void finallyCursor(Cursor c) {
        // Accepts null so callers can use it from finally even when rawQuery never returned a
        // cursor; a failing close is only logged.
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
            }
        }
    }

    /**
     * バージョン1のデータを現在の形式にして返す。movie_idは数値に変換する。
     */
    static UploadTargetsData upgradeFromV1(UploadTargetsDataV1 uploadTargetsDataV1) {
        UploadTargetsData uploadTargetsData = new UploadTargetsData();

        // Integer.parseInt accepts an optional sign and decimal digits within int range: '42'
        // becomes 42, while null, '4.2' or '3000000000' throw NumberFormatException, which the
        // caller catches to skip the row.
        uploadTargetsData.movie_id = Integer.parseInt(uploadTargetsDataV1.movie_id);
        // Every other field is copied unchanged; movie_id is the only field whose type differs
        // between the two row classes.
        uploadTargetsData.reference_id = uploadTargetsDataV1.reference_id;
        uploadTargetsData.video_md5 = uploadTargetsDataV1.video_md5;
        uploadTargetsData.twitter_flag = uploadTargetsDataV1.twitter_flag;
        uploadTargetsData.facebook_flag = uploadTargetsDataV1.facebook_flag;
        uploadTargetsData.openrec_flag = uploadTargetsDataV1.openrec_flag;
        uploadTargetsData.youtube_flag = uploadTargetsDataV1.youtube_flag;
        uploadTargetsData.niconico_flag = uploadTargetsDataV1.niconico_flag;
        uploadTargetsData.metatags = uploadTargetsDataV1.metatags;
        uploadTargetsData.retry_count = uploadTargetsDataV1.retry_count;
        uploadTargetsData.result_original_thumb = uploadTargetsDataV1.result_original_thumb;
        uploadTargetsData.result_big_thumb = uploadTargetsDataV1.result_big_thumb;
        uploadTargetsData.result_middle_thumb = uploadTargetsDataV1.result_middle_thumb;
        uploadTargetsData.result_small_thumb = uploadTargetsDataV1.result_small_thumb;
        uploadTargetsData.result_video = uploadTargetsDataV1.result_video;
        uploadTargetsData.result_subvideo = uploadTargetsDataV1.result_subvideo;
        uploadTargetsData.notify_upload_api_result = uploadTargetsDataV1.notify_upload_api_result;
        uploadTargetsData.notify_upload_tpy_api_result = uploadTargetsDataV1.notify_upload_tpy_api_result;
        uploadTargetsData.niconico_upload_result = uploadTargetsDataV1.niconico_upload_result;
        uploadTargetsData.youtube_upload_result = uploadTargetsDataV1.youtube_upload_result;
        uploadTargetsData.youtube_video_id = uploadTargetsDataV1.youtube_video_id;
        uploadTargetsData.subvideo_type = uploadTargetsDataV1.subvideo_type;
        uploadTargetsData.meta_data = uploadTargetsDataV1.meta_data;
        uploadTargetsData.file_name_prefix = uploadTargetsDataV1.file_name_prefix;
        uploadTargetsData.initial_uploading_status = uploadTargetsDataV1.initial_uploading_status;
        uploadTargetsData.video_unique_key = uploadTargetsDataV1.video_unique_key;

        return uploadTargetsData;
    }

    /**
     * Holds one version 1 row as read from the cursor, field for field like UploadTargetsData
     * except that movie_id is a String.
     */
    private static class UploadTargetsDataV1 {
        public String movie_id;
        public String reference_id;
        public String video_md5;
        public int twitter_flag;
        public int facebook_flag;
        public int openrec_flag;
        public int youtube_flag;
        public int niconico_flag;
        public String metatags;
        public int retry_count;
        public int result_original_thumb;
        public int result_big_thumb;
        public int result_middle_thumb;
        public int result_small_thumb;
        public int result_video;
        public int result_subvideo;
        public int notify_upload_api_result;
        public int notify_upload_tpy_api_result;
        public int niconico_upload_result;
        public int youtube_upload_result;
        public String youtube_video_id;
        public int subvideo_type;
        public String meta_data;
        public String file_name_prefix;
        public int initial_uploading_status;
        public String video_unique_key;
    }
}
