/*
 * Takes a Niconico upload request from an Intent and uploads the file on the IntentService worker
 * thread. It records the result, then reports it through ServerOpenrecUtils. niconicoMovieUpload
 * uploads only for premium accounts, stores niconico_upload_result in the row for the movie id,
 * and fires the CoreUtils callbacks. callNotifyTpy then sends the upload status along with the
 * YouTube id and status, and stores notify_upload_tpy_api_result. When that call succeeds, it
 * deletes the movie's stored data and the local file. The extra keys written by upload must match
 * the ones read in onHandleIntent.
 */
package jp.co.dalrizo.openrec.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.database.UploadTargetsData;
import jp.co.dalrizo.openrec.entity.NicoAuthData;
import jp.co.dalrizo.openrec.util.CoreUtils;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.ServerNicoUtils;
import jp.co.dalrizo.openrec.util.ServerOpenrecUtils;

public class NiconicoUploadService extends IntentService
{

	private static final String TAG = "NiconicoUploadService";
	
	private static final String GAME_TITLE_KEY = "game_title";
	private static final String COMMENT_KEY = "comment";
	private static final String MOVIE_ID_KEY = "movie_id";
	private static final String YOUTUBE_ID_KEY = "youtube_id";
	private static final String YOUTUBE_STATUS_KEY = "youtube_status";
	private static final String UPLOAD_TARGET_FILE_PATH = "upload_target_file_path";
	private static final String PRIVATE_UPLOAD_KEY = "private_upload";
	private static final String GAME_INTRODUCE_KEY = "game_introduce";
	private static final String UPLOAD_TAGS = "upload_tags";
	private static final String NICO_UTF8MB4_UNSUPPORTED_FLG_KEY = "nico_utf8mb4_unsupported_flg";
	private static final String NICO_AUTH_DATA = "nico_auth_data";
	
	// アップロード要求をIntentでServiceに送る
	public static void upload(Context context, String upload_target_file_path, String game_title, String comment, String game_introuduce,String[] upload_tags, int nico_utf8mb4_unsupport_flg,int movie_id , String youtube_id, String youtube_status,boolean private_upload,NicoAuthData nicoAuthData)
	{
		final Intent intent = new Intent(context, NiconicoUploadService.class);
		intent.putExtra(GAME_TITLE_KEY, game_title);
		intent.putExtra(COMMENT_KEY, comment);
		intent.putExtra(MOVIE_ID_KEY, movie_id);
		intent.putExtra(YOUTUBE_ID_KEY, youtube_id);
		intent.putExtra(YOUTUBE_STATUS_KEY, youtube_status);
		intent.putExtra(PRIVATE_UPLOAD_KEY, private_upload);
		intent.putExtra(GAME_INTRODUCE_KEY, game_introuduce);
		intent.putExtra(UPLOAD_TAGS, upload_tags);
		intent.putExtra(NICO_UTF8MB4_UNSUPPORTED_FLG_KEY, nico_utf8mb4_unsupport_flg);
		intent.putExtra(UPLOAD_TARGET_FILE_PATH, upload_target_file_path);
		intent.putExtra(NICO_AUTH_DATA, nicoAuthData);

		context.startService(intent);
	}
	
	public NiconicoUploadService()
	{
		super(NiconicoUploadService.class.getSimpleName());
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final Context context = getApplicationContext();
		final String game_title = intent.getStringExtra(GAME_TITLE_KEY);
		final String comment = intent.getStringExtra(COMMENT_KEY);
		// -1 is read when the id extra is missing. This id is also the key used for every database
		// read and delete below.
		final int movie_id = intent.getIntExtra(MOVIE_ID_KEY, -1);
		final String youtube_id = intent.getStringExtra(YOUTUBE_ID_KEY);
		final String youtube_status = intent.getStringExtra(YOUTUBE_STATUS_KEY);
		final String downRatedMoviePath = null;
		final boolean private_upload = intent.getBooleanExtra(PRIVATE_UPLOAD_KEY, false);
		final String game_introduce = intent.getStringExtra(GAME_INTRODUCE_KEY);
		final String[] upload_tags = intent.getStringArrayExtra(UPLOAD_TAGS);
		// 0 is read when the flag extra is missing.
		final int nico_utf8mb4_unsupport_flg = intent.getIntExtra(NICO_UTF8MB4_UNSUPPORTED_FLG_KEY, 0);
		final String upload_target_file_path = intent.getStringExtra(UPLOAD_TARGET_FILE_PATH);		
		final NicoAuthData nicoAuthData = (NicoAuthData) intent.getSerializableExtra(NICO_AUTH_DATA);		

		niconicoMovieUpload(context, game_title, comment, upload_target_file_path, movie_id, youtube_id, youtube_status, downRatedMoviePath, private_upload,game_introduce, upload_tags, nico_utf8mb4_unsupport_flg,nicoAuthData);
	}
	
	// ニコニコ動画の動画アップロード処理
	private static void niconicoMovieUpload(Context context, String gameTitle, String comment, String filePath, int movieId , String youtubeId, String youtubeStatus, String downRatedMoviePath, 
			boolean privateUpload,String gameIntroduce, String[] uploadTags, int utf8mb4UnsupportedFlg,NicoAuthData nicoAuthData)
	{
		String strMovieId = String.valueOf(movieId);
		// The will-upload callback fires before the premium check, so non-premium accounts also
		// get it, followed by a failure.
		CoreUtils.onVideoWillUpload(strMovieId, CoreUtils.VIDEO_TYPE_NICO);
		boolean isSucceeded = false;
		final DbManager db = DbManager.getInstance(context);
		try 
		{
			//プレミアムの場合のみV2でアップロード
			if(nicoAuthData.isPremium()){
				ServerNicoUtils.nicoMovieUpload_v2(context, gameTitle,comment,gameIntroduce,uploadTags,utf8mb4UnsupportedFlg,filePath,strMovieId,	privateUpload);
				// Only reached when nicoMovieUpload_v2 returns without throwing; a
				// NetworkException leaves the result as failed.
				isSucceeded = true;
			}
		}
		catch (ServerNicoUtils.NetworkException e) 
		{
			e.printStackTrace();
		}

		LogUtils.LOGD(TAG, "niconicoMovieUpload:onPostExecute");
		UploadTargetsData data = db.getSelectedData(movieId);
		if(isSucceeded)
		{
			data.niconico_upload_result = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
			// If the row can't be saved, the method returns before the finished callback and
			// before the notify step.
			if (!db.updateUploadTargets(data)) return;
			CoreUtils.onVideoFinishedUploading(strMovieId, CoreUtils.VIDEO_TYPE_NICO, true);
			// Progress is pushed to 1.0 only on success, after the finished callback.
			CoreUtils.onVideoUploadProgressed(strMovieId, CoreUtils.VIDEO_TYPE_NICO, 1.0f);
		}
		else
		{
			data.niconico_upload_result = UploadTargetsData.UPLOAD_RESULT_FAILED;
			if (!db.updateUploadTargets(data)) return;
			CoreUtils.onVideoFinishedUploading(strMovieId, CoreUtils.VIDEO_TYPE_NICO, false);
		}
		// The notify step runs for both outcomes, passing the upload result as its status.
		callNotifyTpy(context, db, movieId, filePath, youtubeId, youtubeStatus, isSucceeded);
	}
	private static void callNotifyTpy(Context context, DbManager db, int movieId, String filePath, String youtubeId, String youtubeStatus, boolean isSucceeded)
	{
		LogUtils.LOGD(TAG, "callNotifyTpy");
		// The upload result picks the status that is sent; whether the notify call itself succeeds
		// is tracked separately in isUpdated.
		final String movieStatus = isSucceeded ? ServerOpenrecUtils.NOTIFY_UPLOAD_STATUS_TPY_SUCCESS : ServerOpenrecUtils.NOTIFY_UPLOAD_STATUS_TPY_FAILED;
		boolean isUpdated;
		try
		{
			ServerOpenrecUtils.notifyUploadStatustpy(context, movieId, youtubeId, youtubeStatus, movieStatus);
			isUpdated = true;
		}
		catch (final ServerOpenrecUtils.NetworkException e)
		{
			final int status = e.openrecStatus;
			// A cleared-account response is not logged, but it still counts as a failed notify.
			if (status != ServerOpenrecUtils.RESPONSE_STATUS_CLEARED_ACCOUNT)
			{
				LogUtils.LOGE(TAG, e);
			}
			isUpdated = false;
		}
		catch (Exception e)
		{
			LogUtils.LOGE(TAG, e);
			isUpdated = false;
		}

		UploadTargetsData data = db.getSelectedData(movieId);
		if (isUpdated)
		{
			// the operation was successful
			data.notify_upload_tpy_api_result = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
		}
		else
		{
			// Operation failed
			data.notify_upload_tpy_api_result = UploadTargetsData.UPLOAD_RESULT_FAILED;
		}
		// The notify result is saved in either case. A failed notify keeps the row and the file in
		// place.
		db.updateUploadTargets(data);
		
		if (isUpdated)
		{
			// Removal depends only on the notify call. A failed Niconico upload whose failure
			// status was delivered also deletes the row and the file.
			removeFile(context, movieId, filePath);
		}
		
	}

	private static void removeFile(Context context, int movieId, String filePath)
	{
		final DbManager db = DbManager.getInstance(context);

		// upload logも削除する
		db.deleteDataByMovieId(movieId);
		
		FileUtils.removeFiles(filePath);
	}
}
