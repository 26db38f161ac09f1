/*
 * Serves as the single entry point for reading and writing upload-target rows in the table
 * DBHelper defines. getInstance caches one DbManager for the current application context. Each
 * public method opens the database through the helper, runs one statement, then closes the cursor
 * and the database in a finally block. Writes run inside a transaction that
 * finallyWritableDataBase ends before closing, so a write commits only when
 * setTransactionSuccessful was reached. getContentValues and getUploadTargetsData translate
 * between UploadTargetsData objects and table rows, and DBHelper reuses getContentValues during
 * migration.
 */
package jp.co.dalrizo.openrec.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;

import jp.co.dalrizo.openrec.util.LogUtils;

public class DbManager {
    private static final String TAG = DbManager.class.getName();

    /**
     * Guards only the creation and replacement of sDbManager in getInstance; the data methods
     * synchronize on the DbManager instance instead.
     */
    static final Object DB_LOCK = new Object();
    /**
     * Cached instance, replaced whenever getInstance is given a context whose application context
     * differs from the cached one.
     */
    static DbManager sDbManager = null;

    Context mContext;
    DBHelper mHelper;

    /**
     * Returns null for a null context. Only the application context is kept, so an activity passed
     * in is not retained, and calls from different activities of the app share one instance and
     * one DBHelper.
     */
    public static DbManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        synchronized (DB_LOCK) {
            Context appContext = context.getApplicationContext();

            // equalContext compares with equals, so a new DbManager, and with it a new DBHelper,
            // is made only when the application context changes.
            if (sDbManager == null || !sDbManager.equalContext(appContext)) {
                sDbManager = new DbManager(appContext);
            }

            return sDbManager;
        }
    }

    /**
     * 指定したmovieIdの openrec_upload_targets データを削除する
     *
     * @param movie_id 削除対象のmovieId
     */
    public synchronized void deleteDataByMovieId(int movie_id) {
        LogUtils.LOGD(TAG, "deleteDataByMovieId:" + movie_id);

        // The int is quoted into the SQL text; since movie_id is stored as text, '5' matches the
        // row written for movie id 5. A missing row deletes nothing and is not reported.
        String DELETE_QUERY = "DELETE  FROM " + DBHelper.TABLE_UPLOAD_TARGETS
                + " WHERE " + DBHelper.COLUMN_MOVIE_ID + " = '" + movie_id + "'";
        SQLiteDatabase db = null;
        try {
            // Every call reopens the database, since the finally helper closes it after each
            // operation.
            db = mHelper.getWritableDatabase();
            if (db == null) {
                return;
            }
            // The transaction pairs with finallyWritableDataBase, which always calls
            // endTransaction; a throw from execSQL skips setTransactionSuccessful, so the delete
            // is rolled back.
            db.beginTransaction();
            db.execSQL(DELETE_QUERY);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Errors are only logged, and this void method gives the caller no sign of failure.
            LogUtils.LOGD(TAG, Log.getStackTraceString(e));
        } finally {
            finallyWritableDataBase(db);
        }
    }

    /**
     * uploadTargets のデータを挿入する
     *
     * @param uploadTargetData 追加対象のuploadTargetData
     * @return true:成功 false:失敗
     */
    public synchronized boolean insertUploadTargets(UploadTargetsData uploadTargetData) {
        // uploadTargetData must be non-null: toString runs before the try, so a null argument
        // throws out of the method.
        LogUtils.LOGD(TAG, "insertUploadTargets:" + uploadTargetData.toString());

        SQLiteDatabase db = null;
        try {
            db = mHelper.getWritableDatabase();
            if (db == null) {
                return false;
            }
            db.beginTransaction();
            ContentValues cv = getContentValues(uploadTargetData);
            // insertOrThrow reports failure by throwing, for example SQLiteConstraintException
            // when the movie id is already present under the UNIQUE column; the catch turns that
            // into false.
            long number = db.insertOrThrow(DBHelper.TABLE_UPLOAD_TARGETS, null, cv);
            db.setTransactionSuccessful();
            // A normal return gives a non-negative row id, so this yields true, and the finally
            // block then commits the transaction.
            return number >= 0 ? true : false;
        } catch (Exception e) {
            LogUtils.LOGD(TAG, Log.getStackTraceString(e));
        } finally {
            finallyWritableDataBase(db);
        }

        return false;
    }

    /**
     * uploadTargetsを更新する
     *
     * @param uploadTargetData 更新対象のuploadTargetData
     * @return true:成功 false:失敗
     */
    public synchronized Boolean updateUploadTargets(UploadTargetsData uploadTargetData) {
        // Same non-null rule as insertUploadTargets, because toString runs outside the try.
        LogUtils.LOGD(TAG, "updateUploadTargets:" + uploadTargetData.toString());

        SQLiteDatabase db = null;
        try {
            db = mHelper.getWritableDatabase();
            if (db == null) {
                return false;
            }
            db.beginTransaction();
            ContentValues cv = getContentValues(uploadTargetData);
            // Matches on movie_id bound as a string, so 5 is compared as '5' against the text
            // column; every column of the matched row, movie_id included, is overwritten from the
            // object.
            long number = db.update(DBHelper.TABLE_UPLOAD_TARGETS, cv
                    , DBHelper.COLUMN_MOVIE_ID + "=?"
                    , new String[]{String.valueOf(uploadTargetData.movie_id)});
            db.setTransactionSuccessful();

            // update returns the number of rows changed, never negative, so this is true even when
            // no row had that movie id and 0 rows changed.
            return (number < 0) ? false : true;
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "catch exception:", e);
        } finally {
            finallyWritableDataBase(db);
        }

        return false;
    }

    /**
     * 選択されたuploadTargetsDataを取得して返す
     *
     * @param movie_id 選択対象のmovieId
     * @return 選択されたUploadTargetsData or null
     */
    public synchronized UploadTargetsData getSelectedData(int movie_id) {
        LogUtils.LOGD(TAG, "getSelectedData:" + movie_id);

        String query = "SELECT  * FROM " + DBHelper.TABLE_UPLOAD_TARGETS
                + " WHERE " + DBHelper.COLUMN_MOVIE_ID + " = '" + movie_id + "'";

        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            // Opened for reading; the finally block closes it again together with the cursor.
            db = mHelper.getReadableDatabase();
            if (db == null) {
                return null;
            }
            c = db.rawQuery(query, null);

            boolean isEof = c.moveToFirst();
            // Only the first matching row is read, and the UNIQUE movie_id allows at most one; no
            // match gives null.
            return isEof ? getUploadTargetsData(c) : null;
        } catch (SQLiteException e) {
            return null;
        } finally {
            finallyReadableDataBase(c, db);
        }
    }

    /**
     * uploadTargetsDataの全データを取得して返す
     *
     * @return 取得した UploadTargetsData のList or null
     */
    public synchronized ArrayList<UploadTargetsData> getUploadTargetsDataList() {
        LogUtils.LOGD(TAG, "getUploadTargetsDataList:");

        // The sort is textual because movie_id is stored as text: ids 9, 10 and 100 come back as
        // 10, 100, 9.
        String query = "SELECT  * FROM " +
                DBHelper.TABLE_UPLOAD_TARGETS + " ORDER BY " + DBHelper.COLUMN_MOVIE_ID + " ASC";
        Cursor c = null;
        SQLiteDatabase db = null;
        ArrayList<UploadTargetsData> uploadTargetsDataList = new ArrayList<UploadTargetsData>();
        try {
            db = mHelper.getReadableDatabase();
            if (db == null) {
                // Null only when no database was obtained; a failure after that returns the rows
                // read so far, and an empty table gives an empty list.
                return null;
            }
            c = db.rawQuery(query, null);

            boolean isEof = c.moveToFirst();

            while (isEof) {
                try {
                    // A row that fails to convert is logged and skipped, and the loop moves on to
                    // the next row.
                    UploadTargetsData uploadTargetsData = getUploadTargetsData(c);
                    uploadTargetsDataList.add(uploadTargetsData);
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, e);
                }

                isEof = c.moveToNext();
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        } finally {
            finallyReadableDataBase(c, db);
        }

        return uploadTargetsDataList;
    }

    /**
     * Package-private, so getInstance is the caller here; the DBHelper made here serves every call
     * on this instance.
     */
    DbManager(Context appContext) {
        mContext = appContext;
        mHelper = new DBHelper(appContext);
    }

    /**
     * A null stored context counts as unequal, which makes getInstance build a fresh instance.
     */
    boolean equalContext(Context context) {
        if (mContext == null) {
            return false;
        }
        return mContext.equals(context);
    }

    /**
     * トランザクションを終了してSQLiteDatabaseを閉じる
     */
    static void finallyWritableDataBase(SQLiteDatabase database) {
        // endTransaction must run before close: it commits if setTransactionSuccessful was called
        // and rolls back otherwise. Each step has its own try, so a failing endTransaction, for
        // example when no transaction was begun, still lets close run.
        if (database != null) {
            try {
                database.endTransaction();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
            }

            try {
                database.close();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
            }
        }
    }

    /**
     * CursorとSQLiteDatabaseを閉じる
     *
     * @param c        Cursor
     */
    static void finallyReadableDataBase(Cursor c, SQLiteDatabase database) {
        // The cursor is closed before the database it reads from; either may be null when opening
        // or querying failed.
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
            }
        }
        if (database != null) {
            try {
                database.close();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
            }
        }
    }

    /**
     * データベースのレコードを作る
     */
    static ContentValues getContentValues(UploadTargetsData uploadTargetData) {
        // Puts every column: movie_id as an int that the TEXT column stores as text, and null
        // strings as SQL NULL. Insert, update and the migration in DBHelper share this map, so a
        // new column has to be added here, in the create SQL and in the cursor readers.
        ContentValues cv = new ContentValues();
        cv.put(DBHelper.COLUMN_MOVIE_ID, uploadTargetData.movie_id);
        cv.put(DBHelper.COLUMN_REFERENCE_ID, uploadTargetData.reference_id);
        cv.put(DBHelper.COLUMN_HALF_VIDEO_MD5, uploadTargetData.video_md5);
        cv.put(DBHelper.COLUMN_TWITTER_FLAG, uploadTargetData.twitter_flag);
        cv.put(DBHelper.COLUMN_FACEBOOK_FLAG, uploadTargetData.facebook_flag);
        cv.put(DBHelper.COLUMN_OPENREC_FLAG, uploadTargetData.openrec_flag);
        cv.put(DBHelper.COLUMN_YOUTUBE_FLAG, uploadTargetData.youtube_flag);
        cv.put(DBHelper.COLUMN_NICONICO_FLAG, uploadTargetData.niconico_flag);
        cv.put(DBHelper.COLUMN_METATAGS, uploadTargetData.metatags);
        cv.put(DBHelper.COLUMN_RETRY_COUNT, uploadTargetData.retry_count);
        cv.put(DBHelper.COLUMN_RESULT_ORIGINAL_THUMB, uploadTargetData.result_original_thumb);
        cv.put(DBHelper.COLUMN_RESULT_BIG_THUMB, uploadTargetData.result_big_thumb);
        cv.put(DBHelper.COLUMN_RESULT_MIDDLE_THUMB, uploadTargetData.result_middle_thumb);
        cv.put(DBHelper.COLUMN_RESULT_SMALL_THUMB, uploadTargetData.result_small_thumb);
        cv.put(DBHelper.COLUMN_RESULT_VIDEO, uploadTargetData.result_video);
        cv.put(DBHelper.COLUMN_RESULT_SUBVIDEO, uploadTargetData.result_subvideo);
        cv.put(DBHelper.COLUMN_RESULT_API, uploadTargetData.notify_upload_api_result);
        cv.put(DBHelper.COLUMN_RESULT_API_TPY, uploadTargetData.notify_upload_tpy_api_result);
        cv.put(DBHelper.COLUMN_RESULT_VIDEO_NICONICO, uploadTargetData.niconico_upload_result);
        cv.put(DBHelper.COLUMN_RESULT_VIDEO_YOUTUBE, uploadTargetData.youtube_upload_result);
        cv.put(DBHelper.COLUMN_YOUTUBE_VIDEO_ID, uploadTargetData.youtube_video_id);
        cv.put(DBHelper.COLUMN_SUBVIDEO_TYPE, uploadTargetData.subvideo_type);
        cv.put(DBHelper.COLUMN_METADATA, uploadTargetData.meta_data);
        cv.put(DBHelper.COLUMN_FILE_NAME_PREFIX, uploadTargetData.file_name_prefix);
        cv.put(DBHelper.COLUMN_INITIAL_UPLOADING_STATUS, uploadTargetData.initial_uploading_status);
        cv.put(DBHelper.COLUMN_VIDEO_UNIQUE_KEY, uploadTargetData.video_unique_key);

        return cv;
    }

    /**
     * Cursorからデータを作ってそれを返す
     */
    static UploadTargetsData getUploadTargetsData(Cursor c) {
        // movie_id is read back with getInt, which turns stored text such as '42' into 42; columns
        // are looked up by name, so their order in the table does not matter.
        UploadTargetsData uploadTargetsData = new UploadTargetsData();
        uploadTargetsData.movie_id = c.getInt(c.getColumnIndex(DBHelper.COLUMN_MOVIE_ID));
        uploadTargetsData.video_md5 = c.getString(c.getColumnIndex(DBHelper.COLUMN_HALF_VIDEO_MD5));
        uploadTargetsData.reference_id = c.getString(c.getColumnIndex(DBHelper.COLUMN_REFERENCE_ID));
        uploadTargetsData.twitter_flag = c.getInt(c.getColumnIndex(DBHelper.COLUMN_TWITTER_FLAG));
        uploadTargetsData.facebook_flag = c.getInt(c.getColumnIndex(DBHelper.COLUMN_FACEBOOK_FLAG));
        uploadTargetsData.openrec_flag = c.getInt(c.getColumnIndex(DBHelper.COLUMN_OPENREC_FLAG));
        uploadTargetsData.youtube_flag = c.getInt(c.getColumnIndex(DBHelper.COLUMN_YOUTUBE_FLAG));
        uploadTargetsData.niconico_flag = c.getInt(c.getColumnIndex(DBHelper.COLUMN_NICONICO_FLAG));
        uploadTargetsData.metatags = c.getString(c.getColumnIndex(DBHelper.COLUMN_METATAGS));
        uploadTargetsData.retry_count = c.getInt(c.getColumnIndex(DBHelper.COLUMN_RETRY_COUNT));
        uploadTargetsData.result_original_thumb = c.getInt(c.getColumnIndex(DBHelper.COLUMN_RESULT_ORIGINAL_THUMB));
        uploadTargetsData.result_big_thumb = c.getInt(c.getColumnIndex(DBHelper.COLUMN_RESULT_BIG_THUMB));
        uploadTargetsData.result_middle_thumb = c.getInt(c.getColumnIndex(DBHelper.COLUMN_RESULT_MIDDLE_THUMB));
        uploadTargetsData.result_small_thumb = c.getInt(c.getColumnIndex(DBHelper.COLUMN_RESULT_SMALL_THUMB));
        uploadTargetsData.result_video = c.getInt(c.getColumnIndex(DBHelper.COLUMN_RESULT_VIDEO));
        uploadTargetsData.result_subvideo = c.getInt(c.getColumnIndex(DBHelper.COLUMN_RESULT_SUBVIDEO));
        uploadTargetsData.notify_upload_api_result = c.getInt(c.getColumnIndex(DBHelper.COLUMN_RESULT_API));
        uploadTargetsData.notify_upload_tpy_api_result = c.getInt(c.getColumnIndex(DBHelper.COLUMN_RESULT_API_TPY));
        uploadTargetsData.niconico_upload_result = c.getInt(c.getColumnIndex(DBHelper.COLUMN_RESULT_VIDEO_NICONICO));
        uploadTargetsData.youtube_upload_result = c.getInt(c.getColumnIndex(DBHelper.COLUMN_RESULT_VIDEO_YOUTUBE));
        uploadTargetsData.youtube_video_id = c.getString(c.getColumnIndex(DBHelper.COLUMN_YOUTUBE_VIDEO_ID));
        uploadTargetsData.subvideo_type = c.getInt(c.getColumnIndex(DBHelper.COLUMN_SUBVIDEO_TYPE));
        uploadTargetsData.meta_data = c.getString(c.getColumnIndex(DBHelper.COLUMN_METADATA));
        uploadTargetsData.file_name_prefix = c.getString(c.getColumnIndex(DBHelper.COLUMN_FILE_NAME_PREFIX));
        uploadTargetsData.initial_uploading_status = c.getInt(c.getColumnIndex(DBHelper.COLUMN_INITIAL_UPLOADING_STATUS));
        uploadTargetsData.video_unique_key = c.getString(c.getColumnIndex(DBHelper.COLUMN_VIDEO_UNIQUE_KEY));

        return uploadTargetsData;
    }
}
