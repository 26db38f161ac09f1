/*
 * Uploads a recorded video to YouTube in the background, then records the result in the database
 * and reports it to the server. upload packs its arguments into intent extras and starts the
 * service. onHandleIntent unpacks them on the worker thread, builds an OAuth2 YouTube client for
 * the chosen account and hands everything to tryUploadAndShowSelectableNotification. On success it
 * stores the returned id and either starts NiconicoUploadService or reports to the server through
 * callNotifyTpy; on failure it marks the results failed and reports. callNotifyTpy records whether
 * that report went through, and only then deletes the database row and the video file.
 */
package jp.co.dalrizo.openrec.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeScopes;

import java.util.Arrays;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.database.UploadTargetsData;
import jp.co.dalrizo.openrec.entity.NicoAuthData;
import jp.co.dalrizo.openrec.util.CoreUtils;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.ServerOpenrecUtils;

import static jp.co.dalrizo.openrec.util.LogUtils.LOGD;
import static jp.co.dalrizo.openrec.util.LogUtils.LOGE;

/**
 * 
 * Youtubeにアップロードする
 *
 */
public class YoutubeUploadService extends IntentService {

	// 自動アップロード用設定
	private static final String ACCOUNT_KEY = "account_name";
	/**
	 * The same keys are used to write extras in upload and to read them in onHandleIntent, so a
	 * renamed key breaks both sides together.
	 */
	private static final String GAME_TITLE_KEY = "game_title";
	private static final String COMMENT_KEY = "comment";
	private static final String NICO_CHECK_KEY = "nico_check";
	private static final String MOVIE_ID_KEY = "movie_id";
	private static final String PRIVATE_UPLOAD_KEY = "private_upload";
	private static final String GAME_INTRODUCE_KEY = "game_introduce";
	private static final String UPLOAD_TAGS = "upload_tags";
	private static final String NICO_UTF8MB4_UNSUPPORTED_FLG_KEY = "nico_utf8mb4_unsupported_flg";
	private static final String UPLOAD_TARGET_FILE_PATH = "upload_target_file_path";
	private static final String NICO_AUTH_DATA = "nico_auth_data";

	// アップロードするユーザーのスコープを設定
	public static final String[] SCOPES = { "profile", YouTubeScopes.YOUTUBE };

	/**
	 * The transport and JSON factory are static and shared by every intent the service handles.
	 */
	private static final HttpTransport TRANSPORT = AndroidHttp.newCompatibleTransport();
	private static final JsonFactory JSON_FACTORY = new GsonFactory();

	private static final String TAG = "UploadService";

	/**
	 * This only queues the work and returns at once; nico_auth_data is read back with
	 * getSerializableExtra and cast to NicoAuthData.
	 */
	public static void upload(Context context, String chosenAccountName, String gameTitleText, String articleCommentText, boolean isNicoChecked, int movieId, boolean isPrivateUpload, String game_introduce, String[] upload_tags, int nico_utf8mb4_upsupported_flg, String upload_video_path, NicoAuthData nico_auth_data) {
		// 自動アップロード実行
		Intent intent = new Intent(context, YoutubeUploadService.class);
		intent.putExtra(ACCOUNT_KEY, chosenAccountName);
		intent.putExtra(GAME_TITLE_KEY, gameTitleText);
		intent.putExtra(COMMENT_KEY, articleCommentText);
		intent.putExtra(NICO_CHECK_KEY, isNicoChecked);
		intent.putExtra(MOVIE_ID_KEY, movieId);
		intent.putExtra(PRIVATE_UPLOAD_KEY, isPrivateUpload);
		intent.putExtra(GAME_INTRODUCE_KEY, game_introduce);
		intent.putExtra(UPLOAD_TAGS, upload_tags);
		intent.putExtra(NICO_UTF8MB4_UNSUPPORTED_FLG_KEY, nico_utf8mb4_upsupported_flg);
		intent.putExtra(UPLOAD_TARGET_FILE_PATH, upload_video_path);
		intent.putExtra(NICO_AUTH_DATA, nico_auth_data);
		context.startService(intent);
	}

	public YoutubeUploadService() {
		// IntentService runs the queued intents one after another on a worker thread with this
		// name.
		super("YTUploadService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final Context context = getApplicationContext();
		final String chosenAccountName = intent.getStringExtra(ACCOUNT_KEY);
		final String gameTitleText = intent.getStringExtra(GAME_TITLE_KEY);
		final String articleCommentText = intent.getStringExtra(COMMENT_KEY);
		// This flag is not final because it is cleared below when no Niconico auth data came with
		// the intent.
		boolean isNicoCheked = intent.getBooleanExtra(NICO_CHECK_KEY, false);
		// A missing movie id becomes -1, and that value is still used for the database lookup and
		// the progress key.
		final int movie_id = intent.getIntExtra(MOVIE_ID_KEY, -1);
		final boolean isPrivateUpload = intent.getBooleanExtra(PRIVATE_UPLOAD_KEY, false);
		final String game_introduce = intent.getStringExtra(GAME_INTRODUCE_KEY);
		final String[] upload_tags = intent.getStringArrayExtra(UPLOAD_TAGS);
		final int nico_utf8mb4_unsupported_flg = intent.getIntExtra(NICO_UTF8MB4_UNSUPPORTED_FLG_KEY, 0);
		final String upload_target_file_path = intent.getStringExtra(UPLOAD_TARGET_FILE_PATH);
		NicoAuthData nico_auth_data = (NicoAuthData)intent.getSerializableExtra(NICO_AUTH_DATA);

		// Niconicoのauthデータが無い場合、Niconicoへのアップロードを行わない
		if (nico_auth_data == null) {
			isNicoCheked = false;
		}

		final DbManager manager = DbManager.getInstance(context);

		// アップロードするためのcredential情報を設定
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SCOPES));
		// The account name picks which Google account the OAuth2 token is fetched for, limited to
		// SCOPES.
		credential.setSelectedAccountName(chosenAccountName);
		// The credential retries its token requests with exponential back-off.
		credential.setBackOff(new ExponentialBackOff());

		String APPLICATION_NAME = getResources().getString(R.string.openrec_app_name);
		// YTクライアントを作成
		YouTube.Builder ytBuilder = new YouTube.Builder(TRANSPORT, JSON_FACTORY, credential);
		ytBuilder.setApplicationName(APPLICATION_NAME);
		// The API's root URL: the string setting openrec_youtube_root_url, looked up by name, else the library's.
		int rootUrlId = FileUtils.getResourceId(context, "openrec_youtube_root_url", "string");
		if (rootUrlId != 0) {
			ytBuilder.setRootUrl(getString(rootUrlId));
		}
		YouTube ytClient = ytBuilder.build();

		try {
			tryUploadAndShowSelectableNotification(

					context,
					manager,
					movie_id,
					ytClient,
					upload_target_file_path,
					gameTitleText,
					articleCommentText,
					game_introduce,
					upload_tags,
					isPrivateUpload,
					isNicoCheked,
					nico_utf8mb4_unsupported_flg,
					nico_auth_data
			);
		} catch (Exception e) {
			// Any exception escaping the upload flow is only logged, and the intent ends with no
			// further database or server update.
			LOGE(TAG, e);
		}
	}

	/*
		アップロードする
	 */
	private static void tryUploadAndShowSelectableNotification(
			Context context, DbManager manager, int movie_id,
			YouTube ytClient,
			String upload_target_file_path,
			String gameTitleText,
			String articleCommentText,
			String game_introduce,
			String[] upload_tags,
			boolean isPrivateUpload,
			boolean isNicoChecked,
			int nico_utf8mb4_unsupported_flg,
			NicoAuthData nico_auth_data

	) throws InterruptedException {


		// The movie id as text is the key under which CoreUtils tracks start, progress and finish
		// for this upload.
		final String key = String.valueOf(movie_id);
		// Youtubeアップロード開始
		// アップロード開始を通知
		CoreUtils.onVideoWillUpload(key, CoreUtils.VIDEO_TYPE_YOUTUBE);
		// The row is read before the upload and written back after it with the YouTube outcome.
		UploadTargetsData obj = manager.getSelectedData(movie_id);
		// A null return means the upload failed; otherwise the returned value is stored as the
		// YouTube video id.
		String youtubeURL = ResumableUpload.upload(ytClient, upload_target_file_path, gameTitleText, articleCommentText, game_introduce, upload_tags, context, key, isPrivateUpload);
		if (youtubeURL != null) {
			// アップロード完了を通知
			CoreUtils.onVideoFinishedUploading(key, CoreUtils.VIDEO_TYPE_YOUTUBE, true);
			// Progress is forced to 100% once the upload reports completion.
			CoreUtils.onVideoUploadProgressed(key, CoreUtils.VIDEO_TYPE_YOUTUBE, 1.0F);

			LOGD(TAG, "Uploaded video with ID: " + youtubeURL);
			LOGD(TAG, "Uploading to Youtube is done");

			// Youtubeアップロード済みを記録
			obj.youtube_video_id = youtubeURL;
			obj.youtube_upload_result = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;

			// Everything after this runs only when the row update succeeds; otherwise the server
			// is not told and the file is kept.
			if (manager.updateUploadTargets(obj)) {

				if (isNicoChecked) {
					// ニコニコアップロード開始
					LOGD(TAG, "Uploading to Niconico start");
					// The Niconico service receives the YouTube id and a success status, and the
					// server report for this movie is left to that flow.
					NiconicoUploadService.upload(context, upload_target_file_path, gameTitleText, articleCommentText, game_introduce, upload_tags, nico_utf8mb4_unsupported_flg, movie_id, youtubeURL, ServerOpenrecUtils.NOTIFY_UPLOAD_STATUS_TPY_SUCCESS, isPrivateUpload, nico_auth_data);
				} else {
					// NicoCheck無しの場合はTPYにステータス通知する
					// niconicoにアップロードする場合は同場所でステータス通知されない
					callNotifyTpy(context, manager, movie_id, youtubeURL, upload_target_file_path, true, null);
				}
			}
		} else {
			// youtubeアップロード結果保存
			obj.youtube_upload_result = UploadTargetsData.UPLOAD_RESULT_FAILED;
			// nicoへもアップロードする予定だった場合はnicoも失敗とみなす
			if (isNicoChecked) {
				// A planned Niconico upload is recorded as failed too, because it only starts
				// after a YouTube success.
				obj.niconico_upload_result = UploadTargetsData.UPLOAD_RESULT_FAILED;
			}
			if (manager.updateUploadTargets(obj)) {
				// ステータスを通知する
				CoreUtils.onVideoFinishedUploading(key, CoreUtils.VIDEO_TYPE_YOUTUBE, false);
				if (isNicoChecked) {
					CoreUtils.onVideoFinishedUploading(key, CoreUtils.VIDEO_TYPE_NICO, false);
				}
				// The video id is null on failure; Niconico, if chosen, is told as failed too.
				callNotifyTpy(context, manager, movie_id, null, upload_target_file_path, false, isNicoChecked ? ServerOpenrecUtils.NOTIFY_UPLOAD_STATUS_TPY_FAILED : null);

			}
		}
	}

	/**
	 * TpyのupdateUploadStatus叩く処理
	 */
	private static void callNotifyTpy(Context context, DbManager manager, int movie_id, String youtube_video_id, String upload_video_path, boolean youtube_upload_result, String nico_status) {

		String video_status = null;

		// tpyに自動アップロードの終了を通知
		boolean is_remove_flg = false;
		// The YouTube status string comes only from the boolean; nico_status is passed through as
		// given and may be null.
		if (youtube_upload_result) {
			video_status = ServerOpenrecUtils.NOTIFY_UPLOAD_STATUS_TPY_SUCCESS;
		} else {
			video_status = ServerOpenrecUtils.NOTIFY_UPLOAD_STATUS_TPY_FAILED;
		}

		try {
			ServerOpenrecUtils.notifyUploadStatustpy(
					context,
					movie_id,
					youtube_video_id,
					video_status,
					nico_status
			);
			// This is reached only when the notify call returns without throwing, and it decides
			// both the stored result and the deletion below.
			is_remove_flg = true;
		} catch (ServerOpenrecUtils.NetworkException e) {
			// -3: アカウントがクリアされている
			if (e.openrecStatus != ServerOpenrecUtils.RESPONSE_STATUS_CLEARED_ACCOUNT) {
				LOGE(TAG, e);
			} else {
				LOGD(TAG, "RESPONSE_STATUS_CLEARED_ACCOUNT");
			}
		} catch (Exception e) {
			LOGE(TAG, e);
		}

		// The row is read again so that this update keeps the upload results written just before.
		UploadTargetsData obj = manager.getSelectedData(movie_id);

		if (is_remove_flg) {
			obj.notify_upload_tpy_api_result = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
		} else {
			obj.notify_upload_tpy_api_result = UploadTargetsData.UPLOAD_RESULT_FAILED;
		}
		manager.updateUploadTargets(obj);

		if (is_remove_flg) {
			// The database row and the video file are removed only after the server has been told;
			// on a failed report both are kept.
			removeFile(manager, movie_id, upload_video_path);
		}
	}

	/**
	 * アップロード成功後の処理
	 */
	private static void removeFile(DbManager manager, int movie_id, String movie_path) {

		// Dbのデータを削除
		manager.deleteDataByMovieId(movie_id);

		// 本体のファイルを削除
		FileUtils.removeFiles(movie_path);
	}

}
