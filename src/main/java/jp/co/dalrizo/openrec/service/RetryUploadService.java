/*
 * Retries pending uploads of recorded videos in the background and reports their outcome to the
 * server. retry packs each UploadTargetsData into the intent, and onHandleIntent rebuilds the
 * array on the IntentService worker thread and passes each record through retryData. For each
 * record, retryData skips it on a slow link or while its first upload is still running, then sends
 * any pending third-party sharing notice. It then either reports the record and cleans up, or
 * uploads thumbnails, sub video and main video through a TransferManager built from temporary S3
 * credentials. The same record object is changed and saved through DbManager after each step, so a
 * later pass resumes at the first step not yet marked as a success.
 */
package jp.co.dalrizo.openrec.service;

import static jp.co.dalrizo.openrec.util.LogUtils.LOGD;
import static jp.co.dalrizo.openrec.util.LogUtils.LOGE;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.util.List;

import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.database.UploadTargetsData;
import jp.co.dalrizo.openrec.entity.UploadKeyInfo;
import jp.co.dalrizo.openrec.util.Connectivity;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;
import jp.co.dalrizo.openrec.util.ServerOpenrecUtils;
import jp.co.dalrizo.openrec.util.ServerOpenrecUtils.NetworkException;
import jp.co.dalrizo.openrec.util.UploadFileUtils;

public class RetryUploadService extends IntentService {

	/**
	 * Doubles as the worker thread name handed to IntentService in the constructor.
	 */
	private static final String TAG = "RetryUploadServieProc";
	private static final String REQUEST_DATA_COUNT_KEY = "data_count";
	/**
	 * Items are stored under this prefix plus their index, e.g. a list of three gives
	 * "data_list_0", "data_list_1" and "data_list_2", with "data_count" holding 3.
	 */
	private static final String REQUEST_DATA_LIST_KEY_BASE = "data_list_";

	/**
	 * Starts the service only for a non-null, non-empty list; onHandleIntent reads the items back
	 * with getSerializableExtra, so the keys used here must match the ones it builds.
	 */
	public static void retry(Context context, List<UploadTargetsData> datas) {
		if (datas != null) {
			int dataCount = datas.size();
			if (dataCount > 0) {
				Intent intent = new Intent(context, RetryUploadService.class);
				intent.putExtra(REQUEST_DATA_COUNT_KEY, dataCount);
				for (int i = 0; i < dataCount; i++) {
					intent.putExtra(REQUEST_DATA_LIST_KEY_BASE + i, datas.get(i));
				}
				context.startService(intent);
			}
		}
	}

	/**
	 * Android creates services through a no-argument constructor, so the name is fixed here.
	 */
	public RetryUploadService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		LOGD(TAG, "onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		LOGD(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onHandleIntent(final Intent intent) {
		LOGD(TAG, "onHandleIntent");
		Context context = getApplicationContext();
		try {
			int dataCount = intent.getIntExtra(REQUEST_DATA_COUNT_KEY, 0);
			if (dataCount > 0) {
				UploadTargetsData[] datas = new UploadTargetsData[dataCount];
				for (int i = 0; i < dataCount; i++) {
					// The index i must follow the same numbering retry used when writing the
					// extras.
					datas[i] = (UploadTargetsData) intent.getSerializableExtra(REQUEST_DATA_LIST_KEY_BASE + i);
				}
				retryUpload(context, datas);
			}
		} catch (Exception e) {
			LOGE(TAG, e);
		}
	}

	/**
	 * One DbManager instance is shared by every record in the batch; records are handled strictly
	 * in array order.
	 */
	private static void retryUpload(Context context, UploadTargetsData[] datas) {
		LOGD(TAG, "initialize");
		if (datas != null && datas.length > 0) {
			LOGD(TAG, "mDataList size :" + datas.length);

			DbManager dbMgr = DbManager.getInstance(context);

			for (UploadTargetsData data : datas) {
				retryData(context, dbMgr, data);
			}
		}
	}

	/**
	 * Order matters: connection and in-progress checks, then the sharing notice, then the
	 * early-report cases, and only then the upload with its retry counter.
	 */
	private static void retryData(Context context, DbManager dbMgr, UploadTargetsData data) {
		LOGD(TAG, "file_name_prefix=" + data.file_name_prefix);

		// Checked per record, so a batch that loses its fast connection partway through leaves the
		// remaining records untouched for a later call.
		if (!Connectivity.isConnectedFast(context)) {
			LOGD(TAG, "retry skipped : not ConnectedFast");
			return;
		} else if (data.initial_uploading_status == UploadTargetsData.INITIAL_UPLOADING_STATE_UPLOADING) {
			LOGD(TAG, "retry skipped : INITIAL_UPLOADING_STATE_UPLOADING");
			return;
		}

		// ---------- tpy notify ----------
		if (data.youtube_flag == UploadTargetsData.SHARED_FLAG_SHARE || data.niconico_flag == UploadTargetsData.SHARED_FLAG_SHARE) {
			if (data.notify_upload_tpy_api_result != UploadTargetsData.UPLOAD_RESULT_SUCCESSES) {
				LOGD(TAG, "callNotifyTpy : failed");
				callNotifyTpy(context, dbMgr, data);
			}
		}

		// ----- file path -----
		String movieFilePath = null;
		String faceCameraVideoFilePath = null;
		String voiceOnlyVideoFilePath = null;
		// Builds paths from the prefix: with prefix "abc" the main video is "abc_video.mp4" in the
		// output folder, and both sub video kinds use "abc_subvideo.mp4"; at most one of the two
		// sub paths is set and the other stays null.
		movieFilePath = getTargetMovieFilePathFromPrefix(context, data.file_name_prefix, 0);
		LOGD(TAG, "moviePath=" + movieFilePath);
		switch (data.subvideo_type) {
		case UploadTargetsData.SUB_VIDEO_TYPE_FACE_CAMERA:
			faceCameraVideoFilePath = getTargetMovieFilePathFromPrefix(context, data.file_name_prefix, 1);
			break;
		case UploadTargetsData.SUB_VIDEO_TYPE_VOICE:
			voiceOnlyVideoFilePath = getTargetMovieFilePathFromPrefix(context, data.file_name_prefix, 2);
			break;
		}

		// ---------- sendUploadResultAndRemoveFileRecs ----------
		if (data.notify_upload_api_result == UploadTargetsData.UPLOAD_RESULT_SUCCESSES) {
			LOGD(TAG, "retry skipped : INITIAL_UPLOADING_STATE_UPLOADING");
			sendUploadResultAndRemoveFileRecs(context, data, dbMgr, movieFilePath, faceCameraVideoFilePath,
					voiceOnlyVideoFilePath, data.reference_id, "", "");
			return;
		} else if (data.retry_count >= UploadTargetsData.MAX_RETRY_COUNT) {
			LOGD(TAG, "retry count max");
			sendUploadResultAndRemoveFileRecs(context, data, dbMgr, movieFilePath, faceCameraVideoFilePath,
					voiceOnlyVideoFilePath, data.reference_id, "", "");
			return;
		}
		File file = new File(getTargetMovieFilePathFromPrefix(context, data.file_name_prefix, 0));
		if (!file.exists()) {
			LOGD(TAG, "file not found");
			sendUploadResultAndRemoveFileRecs(context, data, dbMgr, movieFilePath, faceCameraVideoFilePath,
					voiceOnlyVideoFilePath, data.reference_id, "", "");
			return;
		}
		// The counter is bumped and saved before any network work, so a failure or crash during
		// the upload still counts toward MAX_RETRY_COUNT and the record is reported at the cap on
		// a later pass.
		data.retry_count += 1;
		dbMgr.updateUploadTargets(data);

		try {
			// Fetches per-movie temporary credentials including a session token; a failure here or
			// during the upload is caught below, with the retry count already raised.
			UploadKeyInfo uploadKeyInfo = ServerOpenrecUtils.getUploadKey(context, data.movie_id);

			BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(uploadKeyInfo.accessKeyId,
					uploadKeyInfo.secretAccessKey, uploadKeyInfo.sessionToken);

			ClientConfiguration config = new ClientConfiguration();

			AmazonS3Client s3Client = new AmazonS3Client(sessionCredentials, config);
			s3Client.setEndpoint(UploadFileUtils.getS3EndPoint(context));

			TransferManager transferManager = new TransferManager(s3Client);

			retryUploadProcedure(context, transferManager, data, uploadKeyInfo, dbMgr, movieFilePath,
					faceCameraVideoFilePath, voiceOnlyVideoFilePath);
			// Every transfer has ended by now; this ends the manager's threads.
			transferManager.shutdownNow();
		} catch (Exception e) {
			LOGE(TAG, e);
		}
	}

	/**
	 * movieType 0 selects the main video; every other value, 1 and 2 alike, selects the single sub
	 * video file.
	 */
	private static String getTargetMovieFilePathFromPrefix(Context context, String filePrefix, int movieType) {
		String returnVal = null;
		switch (movieType) {
		case 0:
			returnVal = UploadFileUtils.getOutputFilePath(context, filePrefix + "_video.mp4");
			break;
		default:
			returnVal = UploadFileUtils.getOutputFilePath(context, filePrefix + "_subvideo.mp4");
			break;
		}
		return returnVal;
	}

	/**
	 * Each step runs only if its stored result is not yet a success. On RESULT_SUCCESS the result
	 * is saved and a failed save stops the run. On RESULT_FAILED the step is marked failed, saved,
	 * and the run stops. Any other code falls through to the next step unchanged, so the final
	 * report is sent only if no step failed.
	 */
	private static void retryUploadProcedure(Context context, TransferManager transferManager, UploadTargetsData data,
			UploadKeyInfo uploadKeyInfo, DbManager dbMgr, String movieFilePath, String faceCameraVideoFilePath,
			String voiceOnlyVideoFilePath) {

		LOGD(TAG, "retryUploadProcedure Start:retryCount:" + data.retry_count);
		LOGD(TAG, "data.movie_id:" + data.movie_id);
		LOGD(TAG, "data.reference_id:" + data.reference_id);

		boolean result = false;
		String[] sub_refer_id = null;
		String movieId = String.valueOf(data.movie_id);
		// One thumbnail bitmap taken from the main video is reused for all four thumbnail sizes.
		Bitmap thumbBitmap = RequestUtils.getThumbnailBitmap(context, movieFilePath);

		// original_thumb
		if (data.result_original_thumb != UploadTargetsData.UPLOAD_RESULT_SUCCESSES) {
			switch (UploadFileUtils.uploadThumbnail(context, transferManager, uploadKeyInfo, UploadFileUtils.UPLOAD_TYPE_THUMBNAIL_ORIGINAL, thumbBitmap)) {
			case AmazonS3UploadModel.RESULT_SUCCESS:
				data.result_original_thumb = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
				result = dbMgr.updateUploadTargets(data);
				if (!result) {
					LOGD(TAG, "original_thumb:DB updateError");
					return;
				} else {
					LOGD(TAG, "original_thumb:success");
				}
				break;
			case AmazonS3UploadModel.RESULT_FAILED:
				LOGD(TAG, "original_thumb:updateError");
				data.result_original_thumb = UploadTargetsData.UPLOAD_RESULT_FAILED;
				dbMgr.updateUploadTargets(data);
				return;
			default:
			}
		}

		// big_thumb
		if (data.result_big_thumb != UploadTargetsData.UPLOAD_RESULT_SUCCESSES) {
			switch (UploadFileUtils.uploadThumbnail(context, transferManager, uploadKeyInfo, UploadFileUtils.UPLOAD_TYPE_THUMBNAIL_BIG, thumbBitmap)) {
			case AmazonS3UploadModel.RESULT_SUCCESS:
				data.result_big_thumb = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
				result = dbMgr.updateUploadTargets(data);
				if (!result) {
					LOGD(TAG, "big_thumb:DB updateError");
					return;
				} else {
					LOGD(TAG, "big_thumb:success");
				}
				break;
			case AmazonS3UploadModel.RESULT_FAILED:
				LOGD(TAG, "big_thumb:updateError");
				data.result_big_thumb = UploadTargetsData.UPLOAD_RESULT_FAILED;
				dbMgr.updateUploadTargets(data);
				return;
			default:
			}

		}
		// middle_thumb
		if (data.result_middle_thumb != UploadTargetsData.UPLOAD_RESULT_SUCCESSES) {
			switch (UploadFileUtils.uploadThumbnail(context, transferManager, uploadKeyInfo, UploadFileUtils.UPLOAD_TYPE_THUMBNAIL_MIDDLE, thumbBitmap)) {
			case AmazonS3UploadModel.RESULT_SUCCESS:
				data.result_middle_thumb = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
				result = dbMgr.updateUploadTargets(data);
				if (!result) {
					LOGD(TAG, "middle_thumb:DB updateError");
					return;
				} else {
					LOGD(TAG, "middle_thumb:success");
				}
				break;
			case AmazonS3UploadModel.RESULT_FAILED:
				LOGD(TAG, "middle_thumb:updateError");
				data.result_middle_thumb = UploadTargetsData.UPLOAD_RESULT_FAILED;
				dbMgr.updateUploadTargets(data);
				return;
			default:
			}
		}
		// small_thumb
		if (data.result_small_thumb != UploadTargetsData.UPLOAD_RESULT_SUCCESSES) {
			switch (UploadFileUtils.uploadThumbnail(context, transferManager, uploadKeyInfo, UploadFileUtils.UPLOAD_TYPE_THUMBNAIL_SMALL, thumbBitmap)) {
			case AmazonS3UploadModel.RESULT_SUCCESS:
				data.result_small_thumb = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
				result = dbMgr.updateUploadTargets(data);
				if (!result) {
					LOGD(TAG, "small_thumb:DB updateError");
					return;
				} else {
					LOGD(TAG, "small_thumb:success");
				}
				break;
			case AmazonS3UploadModel.RESULT_FAILED:
				LOGD(TAG, "small_thumb:updateError");
				data.result_small_thumb = UploadTargetsData.UPLOAD_RESULT_FAILED;
				dbMgr.updateUploadTargets(data);
				return;
			default:
			}
		}
		// subvideo(sub_refer_id)
		if (data.result_subvideo != UploadTargetsData.UPLOAD_RESULT_SUCCESSES) {
			// A null result means the sub video upload or its save failed; for an already uploaded
			// sub video the ids are rebuilt from the file paths instead.
			sub_refer_id = uploadSubVideo(context, transferManager, data, uploadKeyInfo, dbMgr, movieId,
					faceCameraVideoFilePath, voiceOnlyVideoFilePath);
		} else {
			sub_refer_id = getReferId(data, faceCameraVideoFilePath, voiceOnlyVideoFilePath);
		}

		if (sub_refer_id == null) {
			LOGD(TAG, "sub_video:updateError");
			return;
		}
		// videos(refer_id)
		String facecam_refer_id = sub_refer_id[0];
		String voice_refer_id = sub_refer_id[1];
		String refer_id = null;
		if (data.result_video != UploadTargetsData.UPLOAD_RESULT_SUCCESSES) {
			// A one-element array lets uploadMovie hand back the reference id of the uploaded
			// file.
			String[] video_refer_id = { null };
			switch (UploadFileUtils.uploadMovie(context, transferManager, movieId, uploadKeyInfo, UploadFileUtils.UPLOAD_TYPE_MOVIE_GAME, movieFilePath,
					video_refer_id)) {
			case AmazonS3UploadModel.RESULT_SUCCESS:
				data.result_video = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
				refer_id = video_refer_id[0];
				result = dbMgr.updateUploadTargets(data);
				if (!result) {
					LOGD(TAG, "video:DB updateError");
					return;
				} else {
					LOGD(TAG, "video:success");
				}
				break;
			case AmazonS3UploadModel.RESULT_FAILED:
				LOGD(TAG, "video:updateError");
				data.result_video = UploadTargetsData.UPLOAD_RESULT_FAILED;
				dbMgr.updateUploadTargets(data);
				return;
			default:
			}
		} else {
			// When the main video was uploaded on an earlier pass, its reference id is derived
			// from the file path.
			refer_id = UploadFileUtils.getReferId(movieFilePath);
		}

		// upload result; it removes the record and the files once the report no longer needs them
		sendUploadResultAndRemoveFileRecs(context, data, dbMgr, movieFilePath, faceCameraVideoFilePath,
				voiceOnlyVideoFilePath, refer_id, facecam_refer_id, voice_refer_id);

		LOGD(TAG, "retryUploadProcedure End");
	}

	/**
	 * Record types other than face camera or voice return two empty ids without uploading, which
	 * the caller treats as success. uploadMovie writes the new id into slot 0 of the array it is
	 * given.
	 */
	private static String[] uploadSubVideo(Context context, TransferManager transferManager, UploadTargetsData data,
			UploadKeyInfo uploadKeyInfo, DbManager dbMgr, String movieId, String faceCameraVideoFilePath,
			String voiceOnlyVideoFilePath) {

		String refer_id = "";
		String voice_refer_id = "";
		String movie_file_path = "";

		String[] sub_refer_id = { refer_id, voice_refer_id };
		int contentType = 0;
		switch (data.subvideo_type) {
		case UploadTargetsData.SUB_VIDEO_TYPE_FACE_CAMERA:
			contentType = UploadFileUtils.UPLOAD_TYPE_MOVIE_FACE;
			movie_file_path = faceCameraVideoFilePath;
			break;
		case UploadTargetsData.SUB_VIDEO_TYPE_VOICE:
			contentType = UploadFileUtils.UPLOAD_TYPE_MOVIE_VOICE;
			movie_file_path = voiceOnlyVideoFilePath;
			break;
		default:
			return sub_refer_id;
		}
		switch (UploadFileUtils.uploadMovie(context, transferManager, movieId, uploadKeyInfo, contentType,
				movie_file_path, sub_refer_id)) {
		case AmazonS3UploadModel.RESULT_SUCCESS:
			data.result_subvideo = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;

			// the uploaded id comes back in the first slot; voice ids belong in the second
			if (contentType == UploadFileUtils.UPLOAD_TYPE_MOVIE_VOICE) {
				// Moves a voice id into its slot, e.g. an id "X" returned as ["X", ""] becomes
				// ["", "X"].
				sub_refer_id[1] = sub_refer_id[0];
				sub_refer_id[0] = "";
			}

			boolean result = dbMgr.updateUploadTargets(data);
			if (!result) {
				LOGD(TAG, "SUB_VIDEO_TYPE_FACE_CAMERA:DB updateError");
				return null;
			} else {
				LOGD(TAG, "SUB_VIDEO_TYPE_FACE_CAMERA:success");
			}
			break;
		case AmazonS3UploadModel.RESULT_FAILED:
			LOGD(TAG, "SUB_VIDEO_TYPE_FACE_CAMERA:updateError");
			data.result_subvideo = UploadTargetsData.UPLOAD_RESULT_FAILED;
			dbMgr.updateUploadTargets(data);
			return null;
		default:
		}

		return sub_refer_id;
	}

	/**
	 * Returns the same two-slot layout as uploadSubVideo, deriving the id of the sub video kind
	 * from its file path.
	 */
	private static String[] getReferId(UploadTargetsData data, String faceCameraVideoFilePath,
			String voiceOnlyVideoFilePath) {

		String refer_id = "";
		String voice_refer_id = "";
		String sub_refer_id[] = { refer_id, voice_refer_id };
		switch (data.subvideo_type) {
		case UploadTargetsData.SUB_VIDEO_TYPE_FACE_CAMERA:
			sub_refer_id[0] = UploadFileUtils.getReferId(faceCameraVideoFilePath);
			sub_refer_id[1] = "";
			break;
		case UploadTargetsData.SUB_VIDEO_TYPE_VOICE:
			sub_refer_id[1] = UploadFileUtils.getReferId(voiceOnlyVideoFilePath);
			sub_refer_id[0] = "";
			break;
		}

		return sub_refer_id;
	}

	/**
	 * Sends the upload status. Files and record are deleted only if no sharing was requested or
	 * the sharing notice already succeeded; otherwise the record stays so a later pass can retry
	 * that notice.
	 */
	private static void sendUploadResultAndRemoveFileRecs(Context context, UploadTargetsData data, DbManager dbMgr,
			String moviePath, String faceCameraVideoFilePath, String voiceOnlyVideoFilePath, String gameVideoReferId,
			String faceCameraVideoReferId, String voiceOnlyVideoReferId) {

		LOGD(TAG, "sendUploadResultAndRemoveFileRecs");

		try {

			ServerOpenrecUtils.notifyUploadStatus(context,
					convertUploadTargetsData2Entity(data, gameVideoReferId, faceCameraVideoReferId,
							voiceOnlyVideoReferId));
			if ((data.youtube_flag == UploadTargetsData.SHARED_FLAG_NONE && data.niconico_flag == UploadTargetsData.SHARED_FLAG_NONE)
					|| ((data.youtube_flag == UploadTargetsData.SHARED_FLAG_SHARE || data.niconico_flag == UploadTargetsData.SHARED_FLAG_SHARE) && data.notify_upload_tpy_api_result == UploadTargetsData.UPLOAD_RESULT_SUCCESSES)) {

				// DELETE FILE
				removeFiles(moviePath, faceCameraVideoFilePath, voiceOnlyVideoFilePath);
				dbMgr.deleteDataByMovieId(data.movie_id);
			}
		} catch (NetworkException e) {
			// A cleared account always deletes; a plain failure deletes only once the retry cap is
			// reached. Any other exception leaves files and record as they are.
			switch (e.openrecStatus) {
			case ServerOpenrecUtils.RESPONSE_STATUS_CLEARED_ACCOUNT:
				removeFiles(moviePath, faceCameraVideoFilePath, voiceOnlyVideoFilePath);
				dbMgr.deleteDataByMovieId(data.movie_id);
				break;
			case ServerOpenrecUtils.RESPONSE_STATUS_FAILED:
				if (data.retry_count >= UploadTargetsData.MAX_RETRY_COUNT) {
					// DELETE FILE
					removeFiles(moviePath, faceCameraVideoFilePath, voiceOnlyVideoFilePath);
					dbMgr.deleteDataByMovieId(data.movie_id);
				}
				break;
			}
			LOGE(TAG, e);
		} catch (Exception e) {
			LOGE(TAG, e);
		}
	}

	private static UploadVideo.Entity convertUploadTargetsData2Entity(UploadTargetsData data, String gameVideoReferId,
			String faceCameraVideoReferId, String voiceOnlyVideoReferId) {

		// Status codes are 1 for success, 0 for failure, -1 for not applicable, and 2 for the
		// synthesis sub video types.
		UploadVideo.Entity uploadStatusParam = new UploadVideo.Entity();

		uploadStatusParam.movie_id = data.movie_id;
		// Amazon S3 upload result
		// 1:success/0:failed/-1:other
		uploadStatusParam.ot_status = getAmazonS3UploadResultStatus(data.result_original_thumb);
		uploadStatusParam.bt_status = getAmazonS3UploadResultStatus(data.result_big_thumb);
		uploadStatusParam.st_status = getAmazonS3UploadResultStatus(data.result_small_thumb);
		uploadStatusParam.gv_status = getAmazonS3UploadResultStatus(data.result_video);

		switch (data.subvideo_type) {
		case UploadTargetsData.SUB_VIDEO_TYPE_FACE_CAMERA:
			// For the uploaded sub video kinds, a result still marked NONE is reported as 0, the
			// same as a failure.
			if (data.result_subvideo == UploadTargetsData.UPLOAD_RESULT_SUCCESSES) {
				uploadStatusParam.cv_status = 1;
			} else if (data.result_subvideo == UploadTargetsData.UPLOAD_RESULT_FAILED
					|| data.result_subvideo == UploadTargetsData.UPLOAD_RESULT_NONE) {
				uploadStatusParam.cv_status = 0;
			}
			uploadStatusParam.av_status = -1;
			uploadStatusParam.facecam_refer_id = faceCameraVideoReferId;
			break;
		case UploadTargetsData.SUB_VIDEO_TYPE_VOICE:
			if (data.result_subvideo == UploadTargetsData.UPLOAD_RESULT_SUCCESSES) {
				uploadStatusParam.av_status = 1;
			} else if (data.result_subvideo == UploadTargetsData.UPLOAD_RESULT_FAILED
					|| data.result_subvideo == UploadTargetsData.UPLOAD_RESULT_NONE) {
				uploadStatusParam.av_status = 0;
			}
			uploadStatusParam.cv_status = -1;
			uploadStatusParam.voice_refer_id = voiceOnlyVideoReferId;
			break;
		// no subvideo
		case UploadTargetsData.SUB_VIDEO_TYPE_NONE:
			uploadStatusParam.cv_status = -1;
			uploadStatusParam.av_status = -1;
			break;
		case UploadTargetsData.SUB_VIDEO_TYPE_SYNTHESIS_VOICE:
			uploadStatusParam.cv_status = -1;
			uploadStatusParam.av_status = 2;
			break;
		case UploadTargetsData.SUB_VIDEO_TYPE_SYNTHESIS_FACE_CAMERA:
			uploadStatusParam.cv_status = 2;
			uploadStatusParam.av_status = -1;
			break;

		}

		uploadStatusParam.reference_id = gameVideoReferId;
		uploadStatusParam.twitter_flg = data.twitter_flag;
		uploadStatusParam.facebook_flg = data.facebook_flag;
		uploadStatusParam.openrec_flg = data.openrec_flag;
		uploadStatusParam.metaTags = data.metatags;

		return uploadStatusParam;
	}

	/**
	 * Maps SUCCESSES to 1 and FAILED to 0; every other value, such as NONE, gives -1.
	 */
	private static int getAmazonS3UploadResultStatus(int data_result_status) {
		int ret = -1;

		switch (data_result_status) {
		case UploadTargetsData.UPLOAD_RESULT_SUCCESSES:
			ret = 1;
			break;
		case UploadTargetsData.UPLOAD_RESULT_FAILED:
			ret = 0;
			break;
		}
		return ret;
	}

	/**
	 * Removes all three paths in one call; the sub video paths that do not apply to the record
	 * arrive here as null.
	 */
	private static void removeFiles(String movieFilePath, String faceCameraVideoFilePath, String voiceOnlyVideoFilePath) {
		FileUtils.removeFiles(movieFilePath);
		FileUtils.removeFiles(faceCameraVideoFilePath);
		FileUtils.removeFiles(voiceOnlyVideoFilePath);
	}

	/**
	 * Marks the notice as done on success or on a cleared account. For a cleared account,
	 * retry_count is also set to the cap, so the checks that follow in retryData report and remove
	 * the record in the same pass.
	 */
	private static void callNotifyTpy(Context context, DbManager dbMgr, UploadTargetsData data) {
		boolean result = false;
		try {
			// TPY notify success/failed
			try {
				String youtubeResult = getNotifyStatusFromResultData(data.youtube_upload_result, data.youtube_flag);
				String nicovideoResult = getNotifyStatusFromResultData(data.niconico_upload_result, data.niconico_flag);

				if (youtubeResult != null || nicovideoResult != null) {
					ServerOpenrecUtils.notifyUploadStatustpy(context, data.movie_id,
							data.youtube_video_id, youtubeResult, nicovideoResult);
				}
				result = true;
			} catch (NetworkException e) {
				if (e.openrecStatus == ServerOpenrecUtils.RESPONSE_STATUS_CLEARED_ACCOUNT) {
					data.retry_count = UploadTargetsData.MAX_RETRY_COUNT;
					result = true;
				} else {
					result = false;
					LOGE(TAG, e);
				}
			}

			if (result) {
				data.notify_upload_tpy_api_result = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
			} else {
				data.notify_upload_tpy_api_result = UploadTargetsData.UPLOAD_RESULT_FAILED;
			}
			// Saved in both cases, so a failed notice is retried on the next pass, where its
			// result is not a success.
			dbMgr.updateUploadTargets(data);
		} catch (Exception e) {
			LOGE(TAG, "catch exception", e);
		}
	}

	/**
	 * Returns null when sharing was not requested for that service, so it is left out of the
	 * notice.
	 */
	private static String getNotifyStatusFromResultData(int data_upload_result, int data_flag) {
		String ret = null;
		// only when the flag is on
		switch (data_flag) {
		case UploadTargetsData.SHARED_FLAG_SHARE:
			if (data_upload_result == UploadTargetsData.UPLOAD_RESULT_SUCCESSES) {
				ret = ServerOpenrecUtils.NOTIFY_UPLOAD_STATUS_TPY_SUCCESS;
			} else {
				ret = ServerOpenrecUtils.NOTIFY_UPLOAD_STATUS_TPY_FAILED;
			}
			break;
		default:
		}
		return ret;
	}
}
