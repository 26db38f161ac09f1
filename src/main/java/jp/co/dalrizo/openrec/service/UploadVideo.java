/*
 * Uploads an edited game video, its thumbnail sizes and an optional face-camera or voice sub-video
 * to S3, and records each stage's result in a database row. upload() first calls initialize to
 * rename the files and hash the game video, then inserts an UploadTargetsData row. It then runs
 * the original, big, middle and small thumbnails, the sub-video and the game video in that fixed
 * order, updating the row and the progress callback after each stage. A failed stage goes to
 * setUploadResultFailed, which keeps the row, while earlier failures go to a
 * sendUploadFailedAndRemoveFileRecs overload that reports the failure and deletes files. When
 * every stage passes, it reports the statuses held in Entity to the server and may pass the game
 * video to the YouTube or Niconico upload service.
 */
package jp.co.dalrizo.openrec.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.database.UploadTargetsData;
import jp.co.dalrizo.openrec.entity.EditVideoData;
import jp.co.dalrizo.openrec.entity.MovieInfo;
import jp.co.dalrizo.openrec.entity.PostCoreData;
import jp.co.dalrizo.openrec.entity.UserInputData;
import jp.co.dalrizo.openrec.util.CoreUtils;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.PreferencesUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;
import jp.co.dalrizo.openrec.util.ServerOpenrecUtils;
import jp.co.dalrizo.openrec.util.UploadFileUtils;

/**
 * Every member is static and the class keeps no mutable state, so each upload call works only from
 * its arguments, the preferences it reads and the database row it creates.
 */
public class UploadVideo {

    /**
     * Constant definition
     */
    private static final String TAG = UploadVideo.class.getName();

    /**
     * Entity object for notifying the upload status
     */
    public static class Entity implements Serializable {

        /**
         * Every int field starts at -1, and upload only overwrites the fields for stages it
         * reaches, so a stage that is never attempted is sent as -1.
         */
        public int movie_id = -1;

        /**
         * Each status holds the AmazonS3UploadModel result returned by the UploadFileUtils
         * helpers. The middle-thumbnail result has no field here, so it is stored only in the
         * database row. initialize may preset cv_status or av_status to 2, and the failure
         * entities use 0.
         */
        public int ot_status = -1;
        public int bt_status = -1;
        public int st_status = -1;
        public int gv_status = -1;
        public int cv_status = -1;
        public int av_status = -1;

        /**
         * The reference ids are filled from rid[0] only after a successful upload. At most one of
         * the two sub-video ids is non-empty, because each success branch clears the other one.
         */
        public String reference_id = "";
        public String facecam_refer_id = "";
        public String voice_refer_id = "";

        /**
         * These flags come from UploadTargetsData.getSharedFlag on the user's choices, or are
         * copied from the stored row in the failure path.
         */
        public int twitter_flg = -1;
        public int facebook_flg = -1;
        public int openrec_flg = -1;

        public String metaTags = "";
    }

    /**
     * Bundles the new database row with the local file paths that initialize settled on. At most
     * one of facecamPath and voicePath is set, and both stay null for synthesis or no-sub-video
     * types.
     */
    private static class UploadData {
        public UploadTargetsData targetsData;
        public String moviePath;
        public String facecamPath;
        public String voicePath;

        public UploadData(UploadTargetsData _targetsData, String _moviePath,
                          String _facecamPath, String _voicePath) {
            targetsData = _targetsData;
            moviePath = _moviePath;
            facecamPath = _facecamPath;
            voicePath = _voicePath;
        }
    }

    /**
     * Runs the whole upload synchronously on the calling thread. Each step checks its result and
     * returns early. A DB insert failure or a missing thumbnail removes files (the thumbnail case
     * also removes the row), while a failed S3 stage keeps both through setUploadResultFailed. A
     * failed DB update in the middle returns without any further bookkeeping.
     */
    public static void upload(Context _context, PostCoreData _postCoreData, UserInputData _userInputData,
            MovieInfo _movieInfo, EditVideoData _editVideoData) {
        UploadData uploadData = null;

        LogUtils.LOGD(TAG, "uploadProcedure Start");
        // params is built before initialize runs because initialize may write a preset cv_status
        // or av_status into it.
        Entity params = new Entity();
        params.movie_id = _movieInfo.movieId;
        params.twitter_flg = UploadTargetsData.getSharedFlag(_userInputData.shareToTwitter);
        params.facebook_flg = UploadTargetsData.getSharedFlag(_userInputData.shareToFacebook);
        params.openrec_flg = UploadTargetsData.getSharedFlag(_userInputData.shareToOpenrecTv);
        params.metaTags = _postCoreData.metaTags;
        try {
            // A null result means the MD5 step failed, and initialize has already notified the
            // server and deleted the files, so nothing more is done here.
            uploadData = initialize(_context, params, _postCoreData, _userInputData,
                    _movieInfo, _editVideoData);
            if (uploadData == null) {
                return;
            }
        } catch (Exception e) {
            LogUtils.LOGD(TAG, "upload video initialize exception");
            LogUtils.LOGE(TAG, e);
            // This five-argument overload deletes no files, because the paths were never settled
            // when initialize threw.
            sendUploadFailedAndRemoveFileRecs(_context,
                    _postCoreData,
                    _userInputData,
                    _movieInfo,
                    _editVideoData);
            return;
        }

        boolean ret = false;
        // If no DbManager is available, ret stays false and the failure path runs. No row exists
        // yet, so only the server notices and the file deletions happen.
        DbManager mgr = DbManager.getInstance(_context);
        if (mgr != null) {
            ret = mgr.insertUploadTargets(uploadData.targetsData);
        }
        if (!ret) {
            sendUploadFailedAndRemoveFileRecs(_context,
                    _postCoreData,
                    _userInputData,
                    _movieInfo,
                    _editVideoData,
                    uploadData.moviePath,
                    uploadData.facecamPath,
                    uploadData.voicePath);
            LogUtils.LOGD(TAG, "failed insert db.");
            return;
        }

        // A single bitmap made from the game video feeds all four thumbnail uploads, and it is
        // recycled only after the small thumbnail is done.
        Bitmap bitmapThumb = RequestUtils.getThumbnailBitmap(_context, uploadData.moviePath);
        if (bitmapThumb == null) {
            LogUtils.LOGD(TAG, "failed create bitmap.");
            // サムネイルが取れない場合はここで通知し終了する。
            callNotifyTpy(_context, mgr, uploadData.targetsData);
            sendUploadFailedAndRemoveFileRecs(_context, mgr, uploadData);
            return;
        }

        // Start uploading the video
        CoreUtils.onVideoWillUpload(_movieInfo.getMovieId(), CoreUtils.VIDEO_TYPE_OPENREC);
        boolean ro = false;
        // Session credentials come from MovieInfo. The client uses the S3 endpoint of the settings.
        BasicSessionCredentials basicSessionCredentials = new BasicSessionCredentials(_movieInfo.accessKeyId,
                _movieInfo.secretAccessKey, _movieInfo.sessionToken);
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        AmazonS3Client mClient = new AmazonS3Client(basicSessionCredentials,clientConfiguration);
        mClient.setEndpoint(UploadFileUtils.getS3EndPoint(_context));
        // One TransferManager, built on the session-credential client, is shared by all six
        // uploads that follow.
        TransferManager tm = new TransferManager(mClient);

        LogUtils.LOGD(TAG, "original thumb start");
        // Each thumbnail stage follows the same rule. RESULT_FAILED marks that stage FAILED and
        // hands off to setUploadResultFailed. RESULT_SUCCESS is stored as SUCCESSES. Any other
        // status is stored as NONE and the upload goes on.
        params.ot_status = UploadFileUtils.uploadThumbnail(_context,
                tm,
                _movieInfo,
                UploadFileUtils.UPLOAD_TYPE_THUMBNAIL_ORIGINAL,
                bitmapThumb);
        if (params.ot_status == AmazonS3UploadModel.RESULT_FAILED) {
            LogUtils.LOGD(TAG, "failed upload thumbnail for original.");
            uploadData.targetsData.result_original_thumb = UploadTargetsData.UPLOAD_RESULT_FAILED;
            setUploadResultFailed(uploadData.targetsData, mgr, _movieInfo);
            return;
        }
        if (params.ot_status == AmazonS3UploadModel.RESULT_SUCCESS) {
            uploadData.targetsData.result_original_thumb = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
        } else {
            uploadData.targetsData.result_original_thumb = UploadTargetsData.UPLOAD_RESULT_NONE;
        }
        // Progress climbs through fixed fractions: 0.1, 0.175, 0.225 and 0.25 for the thumbnails,
        // 0.49 for the sub-video and 0.99 for the game video. Completion is signalled separately
        // through onVideoFinishedUploading.
        CoreUtils.onVideoUploadProgressed(_movieInfo.getMovieId(), CoreUtils.VIDEO_TYPE_OPENREC, 0.1f);
        // If the row update fails, the method stops without marking anything failed or sending a
        // finished callback.
        ro = mgr.updateUploadTargets(uploadData.targetsData);
        if (!ro) {
            LogUtils.LOGD(TAG, "failed update db.");
            return;
        }

        LogUtils.LOGD(TAG, "big thumb start");
        params.bt_status = UploadFileUtils.uploadThumbnail(_context,
                tm,
                _movieInfo,
                UploadFileUtils.UPLOAD_TYPE_THUMBNAIL_BIG,
                bitmapThumb);
        if (params.bt_status == AmazonS3UploadModel.RESULT_FAILED) {
            LogUtils.LOGD(TAG, "failed upload thumbnail for big.");
            uploadData.targetsData.result_big_thumb = UploadTargetsData.UPLOAD_RESULT_FAILED;
            setUploadResultFailed(uploadData.targetsData, mgr, _movieInfo);
            return;
        }
        if (params.bt_status == AmazonS3UploadModel.RESULT_SUCCESS) {
            uploadData.targetsData.result_big_thumb = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
        } else {
            uploadData.targetsData.result_big_thumb = UploadTargetsData.UPLOAD_RESULT_NONE;
        }
        CoreUtils.onVideoUploadProgressed(_movieInfo.getMovieId(), CoreUtils.VIDEO_TYPE_OPENREC, 0.175f);
        ro = mgr.updateUploadTargets(uploadData.targetsData);
        if (!ro) {
            LogUtils.LOGD(TAG, "failed update db.");
            return;
        }

        LogUtils.LOGD(TAG, "middle thumb start");
        // The middle status is kept in a local variable rather than in params, so the server
        // payload never carries it.
        int mt_status = UploadFileUtils.uploadThumbnail(_context,
                tm,
                _movieInfo,
                UploadFileUtils.UPLOAD_TYPE_THUMBNAIL_MIDDLE,
                bitmapThumb);
        if (mt_status == AmazonS3UploadModel.RESULT_FAILED) {
            LogUtils.LOGD(TAG, "failed upload thumbnail for middle.");
            uploadData.targetsData.result_middle_thumb = UploadTargetsData.UPLOAD_RESULT_FAILED;
            setUploadResultFailed(uploadData.targetsData, mgr, _movieInfo);
            return;
        }
        if (mt_status == AmazonS3UploadModel.RESULT_SUCCESS) {
            uploadData.targetsData.result_middle_thumb = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
        } else {
            uploadData.targetsData.result_middle_thumb = UploadTargetsData.UPLOAD_RESULT_NONE;
        }
        CoreUtils.onVideoUploadProgressed(_movieInfo.getMovieId(), CoreUtils.VIDEO_TYPE_OPENREC, 0.225f);
        ro = mgr.updateUploadTargets(uploadData.targetsData);
        if (!ro) {
            LogUtils.LOGD(TAG, "failed update db.");
            return;
        }

        LogUtils.LOGD(TAG, "small thumb start");
        params.st_status = UploadFileUtils.uploadThumbnail(_context,
                tm,
                _movieInfo,
                UploadFileUtils.UPLOAD_TYPE_THUMBNAIL_SMALL,
                bitmapThumb);
        if (params.st_status == AmazonS3UploadModel.RESULT_FAILED) {
            LogUtils.LOGD(TAG, "failed upload thumbnail for small.");
            uploadData.targetsData.result_small_thumb = UploadTargetsData.UPLOAD_RESULT_FAILED;
            setUploadResultFailed(uploadData.targetsData, mgr, _movieInfo);
            return;
        }
        if (params.st_status == AmazonS3UploadModel.RESULT_SUCCESS) {
            uploadData.targetsData.result_small_thumb = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
        } else {
            uploadData.targetsData.result_small_thumb = UploadTargetsData.UPLOAD_RESULT_NONE;
        }
        CoreUtils.onVideoUploadProgressed(_movieInfo.getMovieId(), CoreUtils.VIDEO_TYPE_OPENREC, 0.25f);
        ro = mgr.updateUploadTargets(uploadData.targetsData);
        if (!ro) {
            LogUtils.LOGD(TAG, "failed update db.");
            return;
        }

        try {
            // The bitmap is not used after the small thumbnail, so its pixels are freed here. An
            // exception while recycling is only logged.
            bitmapThumb.recycle();
        } catch (Exception e) {
            LogUtils.LOGE(TAG,e);
        }

        // This single-element array is an out parameter: uploadMovie writes the reference id of
        // the uploaded file into rid[0].
        String[] rid = new String[1];

        LogUtils.LOGD(TAG, "facecam start");
        // The face-camera upload is tried first. Only its RESULT_SUCCESS skips the voice step, and
        // any other non-failed status moves on to the voice upload with voicePath.
        params.cv_status = UploadFileUtils.uploadMovie(_context,
                tm,
                _movieInfo,
                UploadFileUtils.UPLOAD_TYPE_MOVIE_FACE,
                uploadData.facecamPath,
                rid);
        if (params.cv_status == AmazonS3UploadModel.RESULT_FAILED) {
            LogUtils.LOGD(TAG, "failed upload video for facecam.");
            uploadData.targetsData.result_subvideo = UploadTargetsData.UPLOAD_RESULT_FAILED;
            setUploadResultFailed(uploadData.targetsData, mgr, _movieInfo);
            return;
        }
        if (params.cv_status == AmazonS3UploadModel.RESULT_SUCCESS) {
            params.facecam_refer_id = rid[0];
            // The voice id is cleared so that only the face-camera reference goes to the server.
            params.voice_refer_id = "";
            uploadData.targetsData.result_subvideo = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
            CoreUtils.onVideoUploadProgressed(_movieInfo.getMovieId(), CoreUtils.VIDEO_TYPE_OPENREC, 0.49f);
            ro = mgr.updateUploadTargets(uploadData.targetsData);
            if (!ro) {
                LogUtils.LOGD(TAG, "failed update db.");
                return;
            }
        } else {
            LogUtils.LOGD(TAG, "voice start");
            params.av_status = UploadFileUtils.uploadMovie(_context,
                    tm,
                    _movieInfo,
                    UploadFileUtils.UPLOAD_TYPE_MOVIE_VOICE,
                    uploadData.voicePath,
                    rid);
            if (params.av_status == AmazonS3UploadModel.RESULT_FAILED) {
                LogUtils.LOGD(TAG, "failed upload video for voice.");
                uploadData.targetsData.result_subvideo = UploadTargetsData.UPLOAD_RESULT_FAILED;
                setUploadResultFailed(uploadData.targetsData, mgr, _movieInfo);
                return;
            }
            if (params.av_status == AmazonS3UploadModel.RESULT_SUCCESS) {
                params.voice_refer_id = rid[0];
                // The face-camera id is cleared for the same reason, so only the voice reference
                // is sent.
                params.facecam_refer_id = "";
                uploadData.targetsData.result_subvideo = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
                CoreUtils.onVideoUploadProgressed(_movieInfo.getMovieId(), CoreUtils.VIDEO_TYPE_OPENREC, 0.49f);
                ro = mgr.updateUploadTargets(uploadData.targetsData);
                if (!ro) {
                    LogUtils.LOGD(TAG, "failed update db.");
                    return;
                }
            } else {
                // Neither sub-video was uploaded. result_subvideo keeps the value it was
                // constructed with, and no row update happens, only the progress step.
                LogUtils.LOGD(TAG, "sub video none.");
                CoreUtils.onVideoUploadProgressed(_movieInfo.getMovieId(), CoreUtils.VIDEO_TYPE_OPENREC, 0.49f);
            }
        }

        // The array is cleared so the sub-video id it may still hold is gone before the array is
        // reused for the game video.
        rid[0] = null;

        LogUtils.LOGD(TAG, "game video start");
        params.gv_status = UploadFileUtils.uploadMovie(_context,
                tm,
                _movieInfo,
                UploadFileUtils.UPLOAD_TYPE_MOVIE_GAME,
                uploadData.moviePath,
                rid);
        if (params.gv_status == AmazonS3UploadModel.RESULT_FAILED) {
            LogUtils.LOGD(TAG, "failed upload video for game.");
            uploadData.targetsData.result_video = UploadTargetsData.UPLOAD_RESULT_FAILED;
            setUploadResultFailed(uploadData.targetsData, mgr, _movieInfo);
            return;
        }
        // A status that is neither failed nor success leaves result_video untouched, skips the
        // 0.99 progress step and the row update, and still goes on to report with an empty
        // reference_id.
        if (params.gv_status == AmazonS3UploadModel.RESULT_SUCCESS) {
            params.reference_id = rid[0];
            uploadData.targetsData.result_video = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;

            CoreUtils.onVideoUploadProgressed(_movieInfo.getMovieId(), CoreUtils.VIDEO_TYPE_OPENREC, 0.99f);
            ro = mgr.updateUploadTargets(uploadData.targetsData);
            if (!ro) {
                LogUtils.LOGD(TAG, "failed update db.");
                return;
            }
        }

        // The statuses and reference ids gathered in params are reported in one request. The
        // result is true only when the request returns without throwing.
        ro = sendUploadResult(_context,
                params);
        if (ro) {
            uploadData.targetsData.notify_upload_api_result = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
            // The result of this row update is not checked. The sub-video files are deleted next,
            // but the game video is kept because the YouTube or Niconico upload may still need it.
            mgr.updateUploadTargets(uploadData.targetsData);
            LogUtils.LOGD(TAG, "DBGGGG:Amazons3_going to save path :"
                + uploadData.moviePath);
            FileUtils.removeFiles(uploadData.facecamPath);
            FileUtils.removeFiles(uploadData.voicePath);

            LogUtils.LOGD(TAG, "uploadProcedure End");
            CoreUtils.onVideoFinishedUploading(_movieInfo.getMovieId(), CoreUtils.VIDEO_TYPE_OPENREC, true);

            // シェアする動画のタイトルが空の場合は予め作ったメッセージをつける
            String title;
            if (TextUtils.isEmpty(_userInputData.title)) {
                // For example, an empty title with gameTitle "Race" and comment "Nice lap" becomes
                // "[Race] Nice lap".
                title = "[" + _movieInfo.gameTitle + "] " + _userInputData.comment;
            } else {
                title = _userInputData.title;
            }

            String[] tags = UploadFileUtils.getTags(_postCoreData);

            // YouTube takes priority and also receives the shareToNico flag and Niconico auth
            // data. The Niconico service is called directly only when YouTube was not chosen.
            if (_userInputData.shareToYoutube) {
                LogUtils.LOGD(TAG, "start upload to Youtube");
                YoutubeUploadService.upload(_context,
                        _userInputData.selectedYoutubeAccountName,
                        title,
                        _userInputData.comment,
                        _userInputData.shareToNico,
                        uploadData.targetsData.movie_id,
                        _postCoreData.privateMode,
                        _movieInfo.introduce,
                        tags,
                        _movieInfo.nicoUtf8mb4UnsupportFlg,
                        uploadData.moviePath,
                        _userInputData.nicoAuthData
                        );
            } else {
                if (_userInputData.shareToNico) {
                    LogUtils.LOGD(TAG, "start upload to Nico");
                    NiconicoUploadService.upload(_context,
                            uploadData.moviePath,
                            title,
                            _userInputData.comment,
                            _movieInfo.introduce,
                            tags,
                            _movieInfo.nicoUtf8mb4UnsupportFlg,
                            uploadData.targetsData.movie_id,
                            null,
                            null,
                            _postCoreData.privateMode,
                            _userInputData.nicoAuthData
                    );
                } else {
                    // Youtubeに投稿しないときはデータベースから削除する
                    // したがってニコニコへの投稿もないのでファイルも削除する
                    mgr.deleteDataByMovieId(uploadData.targetsData.movie_id);
                    FileUtils.removeFiles(uploadData.moviePath);
                }
            }
            return;
        } else {
            LogUtils.LOGD(TAG, "failed send result of upload.");
            // When reporting fails, the files and the row stay in place. setUploadResultFailed
            // records the failure and sends the finished callback with false if its DB write
            // succeeds.
            uploadData.targetsData.notify_upload_api_result = UploadTargetsData.UPLOAD_RESULT_FAILED;
            setUploadResultFailed(uploadData.targetsData, mgr, _movieInfo);
            return;
        }
    }

    /**
     * Prepares the files and the database row for upload. It renames the game and sub-video files
     * to upload names built from a saved timestamp, removes stale files whose paths were saved in
     * preferences, and hashes the game video. It returns null only after a hashing failure, which
     * it reports itself.
     */
    private static UploadData initialize(Context _context, Entity _params, PostCoreData _postCoreData,
            UserInputData _userInputData, MovieInfo _movieInfo, EditVideoData _editVideoData) {

        // let's delete all files which may need to be deleted when launching the app again
        List<String> targetList = UploadFileUtils.getRemoveTargetList(_context);
        if (!targetList.isEmpty()) {
            for (int i = 0; i < targetList.size(); i++) {
                FileUtils.removeFiles(targetList.get(i));
            }
        }

        String moviePath = null;
        String facecamPath = null;
        String voicePath = null;

        // The timestamp is read once and then deleted from preferences. The same dt names the game
        // output, the sub-video output and the row, which keeps them matched.
        String dt = PreferencesUtils.getTimestamp(_context);
        PreferencesUtils.deleteTimestamp(_context);

        // device側にあるmp4のうち実際にアップロードに使われる適切な命名がされたフルパスを取得
        String filePath_game = _editVideoData.getUploadGameVideoPath();
        String  filePath = UploadFileUtils.getUploadVideoOutputFilePath(_context, dt);
        String tmpPath = null;
        tmpPath = renameVideoFile(filePath_game, filePath);
        // renameVideoFile returns null when the source is missing or a path is empty. In that case
        // the original game path is uploaded as it is.
        if(!TextUtils.isEmpty(tmpPath)) {
            moviePath = tmpPath;
        } else {
            moviePath = filePath_game;
        }

        // PreferenecesUtilsから保存されているmp4のパスを取得
        String facecamPath_before = PreferencesUtils.getVideoPath(_context);
        // The previously saved video path is deleted unless it is the very file chosen for upload.
        if (!facecamPath_before.equals(moviePath)) {
            FileUtils.removeFiles(facecamPath_before);
        }
        String filePath_facecam_before = PreferencesUtils.getPlayingFacecamMoviePath(_context);
        String filePath_voice_before = PreferencesUtils.getPlayingVoicePath(_context);

        String filePath_facecam = "";
        String filePath_voice = "";

        // The sub-video output name is shared by the voice and face cases, since at most one of
        // them runs.
        filePath = UploadFileUtils.getUploadSubVideoOutputFilePath(_context, dt);

        int subVideoType;
        // Each branch deletes the face-camera and voice paths saved in preferences, except the one
        // that now backs the upload. When the rename yields nothing, the type falls back to NONE
        // and both saved paths are deleted.
        switch (_editVideoData.subVideoType) {
            case EditVideoData.SUB_VIDEO_PLAYING_VOICE:
            case EditVideoData.SUB_VIDEO_ADDED_VOICE: {
                filePath_voice = _editVideoData.getUploadVoiceRecordPath();
                tmpPath = renameVideoFile(filePath_voice, filePath);
                if(!TextUtils.isEmpty(tmpPath)) {
                    subVideoType = UploadTargetsData.SUB_VIDEO_TYPE_VOICE;
                    voicePath = tmpPath;
                    if(!TextUtils.isEmpty(filePath_facecam_before) && !filePath_facecam_before.equals(voicePath)) {
                        FileUtils.removeFiles(filePath_facecam_before);
                    }
                    if(!TextUtils.isEmpty(filePath_voice_before) && !filePath_voice_before.equals(voicePath)) {
                        FileUtils.removeFiles(filePath_voice_before);
                    }
                } else {
                    subVideoType = UploadTargetsData.SUB_VIDEO_TYPE_NONE;
                    FileUtils.removeFiles(filePath_facecam_before);
                    FileUtils.removeFiles(filePath_voice_before);
                }
            }
            break;
            case EditVideoData.SUB_VIDEO_PLAYING_FACE:
            case EditVideoData.SUB_VIDEO_ADDED_FACE: {
                filePath_facecam = _editVideoData.getUploadFacecamVideoPath();
                tmpPath = renameVideoFile(filePath_facecam, filePath);
                if(!TextUtils.isEmpty(tmpPath)) {
                    subVideoType = UploadTargetsData.SUB_VIDEO_TYPE_FACE_CAMERA;
                    facecamPath = tmpPath;
                    if(!TextUtils.isEmpty(filePath_facecam_before) && !filePath_facecam_before.equals(facecamPath)) {
                        FileUtils.removeFiles(filePath_facecam_before);
                    }
                    if(!TextUtils.isEmpty(filePath_voice_before) && !filePath_voice_before.equals(facecamPath)) {
                        FileUtils.removeFiles(filePath_voice_before);
                    }
                } else {
                    subVideoType = UploadTargetsData.SUB_VIDEO_TYPE_NONE;
                    FileUtils.removeFiles(filePath_facecam_before);
                    FileUtils.removeFiles(filePath_voice_before);
                }
            }
            break;
            case EditVideoData.SUB_VIDEO_SYNTHESIS_FACE:
                subVideoType = UploadTargetsData.SUB_VIDEO_TYPE_SYNTHESIS_FACE_CAMERA;
                // Synthesis types keep no separate sub-video file, so both paths stay null. upload
                // assigns cv_status again from the face-camera upload result, which replaces this
                // preset.
                _params.cv_status = 2;
                FileUtils.removeFiles(filePath_facecam_before);
                FileUtils.removeFiles(filePath_voice_before);
                break;

            case EditVideoData.SUB_VIDEO_SYNTHESIS_VOICE:
                subVideoType = UploadTargetsData.SUB_VIDEO_TYPE_SYNTHESIS_VOICE;
                // This av_status preset stays only if the face-camera step in upload succeeds.
                // Otherwise the voice upload result replaces it.
                _params.av_status = 2;
                FileUtils.removeFiles(filePath_facecam_before);
                FileUtils.removeFiles(filePath_voice_before);
                break;
            default:
                subVideoType = UploadTargetsData.SUB_VIDEO_TYPE_NONE;
                FileUtils.removeFiles(filePath_facecam_before);
                FileUtils.removeFiles(filePath_voice_before);
                break;
        }

        String videoMd5;
        try {
            // If hashing fails, the eight-argument overload reports the failure and deletes
            // whichever files were settled, and null tells upload to stop.
            videoMd5 = FileUtils.md5(moviePath);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
            LogUtils.LOGD(TAG, "failed create md5 of game.");
            sendUploadFailedAndRemoveFileRecs(_context,
                    _postCoreData,
                    _userInputData,
                    _movieInfo,
                    _editVideoData,
                    moviePath,
                    facecamPath,
                    voicePath);
            return null;
        }

        // The row is built from the user input, the movie info, the hash, the resolved sub-video
        // type and the shared timestamp.
        UploadTargetsData targetData = new UploadTargetsData(_userInputData, _movieInfo,
                _postCoreData, videoMd5, subVideoType, dt);
        return new UploadData(targetData, moviePath, facecamPath, voicePath);
    }

    // ファイルをリネーム（失敗時はコピー）し、使用するファイルのパスを返す
    private static String renameVideoFile(String srcName, String destName) {
        // Returns null when either name is empty or the source file does not exist. Otherwise it
        // returns the destination path if the rename or the copy worked, and the source path if
        // both failed. For example, a missing source gives null, and the caller then keeps its own
        // fallback path.
        String ret = null;
        if(!TextUtils.isEmpty(srcName) && !TextUtils.isEmpty(destName)) {
            File src = new File(srcName);
            File dst = new File(destName);
            if(src.exists()) {
                // Any existing file at the destination is removed first, so the rename or copy is
                // not blocked by an old output.
                FileUtils.removeFiles(destName);
                try {
                    boolean renameSuccessed = src.renameTo(dst);
                    if(renameSuccessed) {
                        ret = dst.getAbsolutePath();
                    } else {
                        // リネームが失敗した場合
                        boolean copySuccessed = FileUtils.copyFile(src, dst);
                        if(copySuccessed) {
                            ret = dst.getAbsolutePath();
                        } else {
                            // コピーも失敗した場合は諦めて元のファイル名を返す
                            ret = src.getAbsolutePath();
                        }
                    }
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, e);
                    try {
                        // 例外を投げられた場合も諦めて元のファイル名を返す
                        ret = src.getAbsolutePath();
                    } catch (Exception ee) {
                        LogUtils.LOGE(TAG,ee);
                        ret = srcName;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Reports the entity's statuses to the server and returns false on any exception. A
     * NetworkException with the cleared-account status is logged as an error and other network
     * errors at debug level, but both return false, unlike in callNotifyTpy.
     */
    private static boolean sendUploadResult(Context _context, Entity _params) {
        LogUtils.LOGD(TAG, "sendUploadResult");
        boolean ret = false;
        try {
            ServerOpenrecUtils.notifyUploadStatus(_context, _params);
            ret = true;
        } catch (ServerOpenrecUtils.NetworkException e) {

            if (e.openrecStatus != ServerOpenrecUtils.RESPONSE_STATUS_CLEARED_ACCOUNT) {
                LogUtils.LOGD(TAG, "sendUploadResult:"+e);
            } else {
                LogUtils.LOGE(TAG, e);
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }

        return ret;
    }

    /**
     * Records a failed stage without deleting anything: it sets the initial uploading status to
     * WAIT and cascades the failure, and it sends nothing to the server. Files and row stay in
     * place for later handling.
     */
    private static void setUploadResultFailed(UploadTargetsData targetData, DbManager dbManager, MovieInfo _movieInfo) {
        LogUtils.LOGD(TAG, "setUploadResultFail");
        // Marks every stage after the failed one (in upload order: original, big, middle and small
        // thumbnails, subvideo, video) as failed too, using the first check that matches (big,
        // small, original, middle, then subvideo). Example: a failed middle thumbnail also sets the
        // small thumbnail, the video, and the subvideo if subvideo_type is not 0, to 2. The
        // finished callback with false fires only if this DB write succeeds.
        targetData.initial_uploading_status = UploadTargetsData.INITIAL_UPLOADING_STATE_WAIT;
        if (targetData.result_big_thumb == UploadTargetsData.UPLOAD_RESULT_FAILED) {
            targetData.result_small_thumb = UploadTargetsData.UPLOAD_RESULT_FAILED;
            targetData.result_middle_thumb = UploadTargetsData.UPLOAD_RESULT_FAILED;
            if (targetData.subvideo_type != UploadTargetsData.SUB_VIDEO_TYPE_NONE) {
                targetData.result_subvideo = UploadTargetsData.UPLOAD_RESULT_FAILED;
            }
            targetData.result_video = UploadTargetsData.UPLOAD_RESULT_FAILED;
        } else if (targetData.result_small_thumb == UploadTargetsData.UPLOAD_RESULT_FAILED) {
            if (targetData.subvideo_type != UploadTargetsData.SUB_VIDEO_TYPE_NONE) {
                targetData.result_subvideo = UploadTargetsData.UPLOAD_RESULT_FAILED;
            }
            targetData.result_video = UploadTargetsData.UPLOAD_RESULT_FAILED;
        } else if (targetData.result_original_thumb == UploadTargetsData.UPLOAD_RESULT_FAILED) {
            targetData.result_big_thumb = UploadTargetsData.UPLOAD_RESULT_FAILED;
            targetData.result_middle_thumb = UploadTargetsData.UPLOAD_RESULT_FAILED;
            targetData.result_small_thumb = UploadTargetsData.UPLOAD_RESULT_FAILED;
            if (targetData.subvideo_type != UploadTargetsData.SUB_VIDEO_TYPE_NONE) {
                targetData.result_subvideo = UploadTargetsData.UPLOAD_RESULT_FAILED;
            }
            targetData.result_video = UploadTargetsData.UPLOAD_RESULT_FAILED;
        } else if (targetData.result_middle_thumb == UploadTargetsData.UPLOAD_RESULT_FAILED) {
            targetData.result_small_thumb = UploadTargetsData.UPLOAD_RESULT_FAILED;
            if (targetData.subvideo_type != UploadTargetsData.SUB_VIDEO_TYPE_NONE) {
                targetData.result_subvideo = UploadTargetsData.UPLOAD_RESULT_FAILED;
            }
            targetData.result_video = UploadTargetsData.UPLOAD_RESULT_FAILED;
        } else if (targetData.result_subvideo == UploadTargetsData.UPLOAD_RESULT_FAILED) {
            targetData.result_video = UploadTargetsData.UPLOAD_RESULT_FAILED;
        }

        boolean ret = dbManager.updateUploadTargets(targetData);
        if (ret) {
            CoreUtils.onVideoFinishedUploading(_movieInfo.getMovieId(), CoreUtils.VIDEO_TYPE_OPENREC, false);
        }
    }

    /**
     * Reports third-party results from the row for each service whose flag is SHARE: SUCCESSES
     * maps to the success constant and anything else to failed. For example, with YouTube shared
     * but unsuccessful and Niconico not shared, it sends the failed YouTube result and a null
     * Niconico result. Any exception outside the network catch is logged, and the row may then be
     * left without an update.
     */
    private static void callNotifyTpy(Context _context, DbManager dbManager, UploadTargetsData targetData) {
        try {
            boolean send = false;
            try{
                String youtubeResult = null;
                if(targetData.youtube_flag == UploadTargetsData.SHARED_FLAG_SHARE){
                    if(targetData.youtube_upload_result == UploadTargetsData.UPLOAD_RESULT_SUCCESSES) {
                        youtubeResult = ServerOpenrecUtils.NOTIFY_UPLOAD_STATUS_TPY_SUCCESS;
                    } else {
                        youtubeResult = ServerOpenrecUtils.NOTIFY_UPLOAD_STATUS_TPY_FAILED;
                    }
                }

                String nicoResult = null;
                if(targetData.niconico_flag == UploadTargetsData.SHARED_FLAG_SHARE) {
                    if(targetData.niconico_upload_result == UploadTargetsData.UPLOAD_RESULT_SUCCESSES) {
                        nicoResult = ServerOpenrecUtils.NOTIFY_UPLOAD_STATUS_TPY_SUCCESS;
                    } else {
                        nicoResult = ServerOpenrecUtils.NOTIFY_UPLOAD_STATUS_TPY_FAILED;
                    }
                }

                // When neither service is shared, no request goes out, but send still becomes
                // true, so the row records SUCCESSES.
                if(youtubeResult != null || nicoResult != null) {
                    // tpyのうち、結果を送信するリクエスト
                    ServerOpenrecUtils.notifyUploadStatustpy(
                            _context,
                            targetData.movie_id,
                            targetData.youtube_video_id,
                            youtubeResult,
                            nicoResult
                    );
                }
                send = true;
            } catch (ServerOpenrecUtils.NetworkException e) {
                if (e.openrecStatus == ServerOpenrecUtils.RESPONSE_STATUS_CLEARED_ACCOUNT) {
                    // A cleared account counts as sent and sets retry_count to MAX_RETRY_COUNT.
                    targetData.retry_count = UploadTargetsData.MAX_RETRY_COUNT;
                    send = true;
                } else {
                    LogUtils.LOGE(TAG, e);
                }
            }

            if (send) {
                targetData.notify_upload_tpy_api_result = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
            } else {
                targetData.notify_upload_tpy_api_result = UploadTargetsData.UPLOAD_RESULT_FAILED;
            }
            // The row is written whether sending worked or not, so notify_upload_tpy_api_result
            // always reflects this attempt unless an unexpected exception escaped earlier.
            dbManager.updateUploadTargets(targetData);
        }catch(Exception e){
            LogUtils.LOGE(TAG, "catch exception", e);
        }
    }

    /**
     * Used before a row exists. It reports an all-zero failure entity, then reports failed for
     * each service the user chose, with an empty video id. Exceptions from either request are only
     * logged, and the three files are deleted afterwards in every case.
     */
    private static void sendUploadFailedAndRemoveFileRecs(Context _context,
            PostCoreData _postCoreData, UserInputData _userInputData, MovieInfo _movieInfo,
            EditVideoData _editVideoData, String _moviePath, String _facecamPath, String _voicePath) {
        LogUtils.LOGD(TAG, "sendUploadResultAndRemoveFileRecs");
        try {
            ServerOpenrecUtils.notifyUploadStatus(_context,
                    createUploadFailedEntity(_postCoreData, _userInputData, _movieInfo, _editVideoData));

            if(_userInputData.shareToYoutube || _userInputData.shareToNico){
                String youtubeResult = null;
                if(_userInputData.shareToYoutube){
                    youtubeResult = ServerOpenrecUtils.NOTIFY_UPLOAD_STATUS_TPY_FAILED;
                }

                String nicoResult = null;
                if(_userInputData.shareToNico){
                    nicoResult = ServerOpenrecUtils.NOTIFY_UPLOAD_STATUS_TPY_FAILED;
                }

                // tpyのうち、動画のアップロードの結果を送信するリクエスト
                ServerOpenrecUtils.notifyUploadStatustpy(
                        _context,
                        _movieInfo.movieId,
                        "",
                        youtubeResult,
                        nicoResult
                );
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
        FileUtils.removeFiles(_moviePath);
        FileUtils.removeFiles(_facecamPath);
        FileUtils.removeFiles(_voicePath);
    }

    /**
     * Same reports as the path-taking overload, but it deletes no files. It is used when
     * initialize threw before any paths were known.
     */
    private static void sendUploadFailedAndRemoveFileRecs(Context _context,
            PostCoreData _postCoreData, UserInputData _userInputData, MovieInfo _movieInfo,
            EditVideoData _editVideoData) {
        LogUtils.LOGD(TAG, "sendUploadResultAndRemoveFileRecs");
        try {
            ServerOpenrecUtils.notifyUploadStatus(_context,
                    createUploadFailedEntity(_postCoreData, _userInputData, _movieInfo, _editVideoData));

            if(_userInputData.shareToYoutube || _userInputData.shareToNico){
                String youtubeResult = null;
                if(_userInputData.shareToYoutube){
                    youtubeResult = ServerOpenrecUtils.NOTIFY_UPLOAD_STATUS_TPY_FAILED;
                }

                String nicoResult = null;
                if(_userInputData.shareToNico){
                    nicoResult = ServerOpenrecUtils.NOTIFY_UPLOAD_STATUS_TPY_FAILED;
                }

                // tpyのうち、動画のアップロードの結果を送信するリクエスト
                ServerOpenrecUtils.notifyUploadStatustpy(
                        _context,
                        _movieInfo.movieId,
                        "",
                        youtubeResult,
                        nicoResult
                );
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }

    }

    /**
     * Used once the row exists. The third-party flags come from the row rather than the user
     * input, and a network failure is logged before the files and then the row are deleted.
     */
    private static void sendUploadFailedAndRemoveFileRecs(Context _context, DbManager dbManager,
            UploadData uploadData) {
        LogUtils.LOGD(TAG, "sendUploadResultAndRemoveFileRecs");
        try {
            ServerOpenrecUtils.notifyUploadStatus(_context, createUploadFailedEntity(uploadData));

            if(uploadData.targetsData.youtube_flag == UploadTargetsData.SHARED_FLAG_SHARE
                    || uploadData.targetsData.niconico_flag == UploadTargetsData.SHARED_FLAG_SHARE){
                String youtubeResult = null;
                if(uploadData.targetsData.youtube_flag == UploadTargetsData.SHARED_FLAG_SHARE){
                    youtubeResult = ServerOpenrecUtils.NOTIFY_UPLOAD_STATUS_TPY_FAILED;
                }

                String nicoResult = null;
                if(uploadData.targetsData.niconico_flag == UploadTargetsData.SHARED_FLAG_SHARE){
                    nicoResult = ServerOpenrecUtils.NOTIFY_UPLOAD_STATUS_TPY_FAILED;
                }

                // tpyのうち、動画のアップロードの結果を送信するリクエスト
                ServerOpenrecUtils.notifyUploadStatustpy(
                        _context,
                        uploadData.targetsData.movie_id,
                        "",
                        youtubeResult,
                        nicoResult
                );
            }
        } catch (ServerOpenrecUtils.NetworkException e) {
            LogUtils.LOGE(TAG, e);
        }

        try{
            // Files go first and the row second. An exception in either step is logged, and the
            // method does not retry.
            removeFiles(uploadData);
            dbManager.deleteDataByMovieId(uploadData.targetsData.movie_id);
        }catch(Exception e){
            LogUtils.LOGE(TAG, e);
        }
    }

    /**
     * The paths come from initialize and may be null for absent sub-videos. Deletion of such
     * values is left to FileUtils.removeFiles.
     */
    private static void removeFiles(UploadData uploadData) {
        FileUtils.removeFiles(uploadData.moviePath);
        FileUtils.removeFiles(uploadData.facecamPath);
        FileUtils.removeFiles(uploadData.voicePath);
    }

    /**
     * Builds the entity sent when the upload failed before any stage ran. The thumbnail and game
     * statuses are 0, and the sub-video statuses follow the edit type. For example,
     * SUB_VIDEO_ADDED_VOICE gives av_status 0 and cv_status -1, and SUB_VIDEO_SYNTHESIS_FACE gives
     * cv_status 2 and av_status -1. The flags are computed again from the user input.
     */
    private static Entity createUploadFailedEntity(PostCoreData _postCoreData, UserInputData _userInputData, MovieInfo _movieInfo,
            EditVideoData _editVideoData) {
        Entity params = new Entity();
        params.movie_id = _movieInfo.movieId;
        params.ot_status = 0;
        params.bt_status = 0;
        params.st_status = 0;
        params.gv_status = 0;
        switch (_editVideoData.subVideoType) {
            case EditVideoData.SUB_VIDEO_PLAYING_FACE: // フェイスカメラ動画
            case EditVideoData.SUB_VIDEO_ADDED_FACE: {
                params.cv_status = 0;
                params.av_status = -1;
                params.facecam_refer_id = "";
            }
            break;
            case EditVideoData.SUB_VIDEO_PLAYING_VOICE: // 音声
            case EditVideoData.SUB_VIDEO_ADDED_VOICE: {
                params.av_status = 0;
                params.cv_status = -1;
                params.voice_refer_id = "";
            }
            break;
            case EditVideoData.SUB_VIDEO_SYNTHESIS_VOICE:
                params.av_status = 2;
                params.cv_status = -1;
                break;
            case EditVideoData.SUB_VIDEO_SYNTHESIS_FACE:
                params.cv_status = 2;
                params.av_status = -1;
                break;
            case EditVideoData.SUB_VIDEO_NONE:
            default:
                params.cv_status = -1;
                params.av_status = -1;
                break;
        }
        params.reference_id = "";
        params.twitter_flg = UploadTargetsData.getSharedFlag(_userInputData.shareToTwitter);
        params.facebook_flg = UploadTargetsData.getSharedFlag(_userInputData.shareToFacebook);
        params.openrec_flg = UploadTargetsData.getSharedFlag(_userInputData.shareToOpenrecTv);
        params.metaTags = _postCoreData.metaTags;
        return params;
    }

    /**
     * Builds the same shape of entity from the stored row. It maps the UploadTargetsData sub-video
     * types to the same status pairs and copies the share flags and meta tags from the row instead
     * of the user input.
     */
    private static Entity createUploadFailedEntity(UploadData _uploadData) {
        Entity params = new Entity();
        params.movie_id = _uploadData.targetsData.movie_id;
        params.ot_status = 0;
        params.bt_status = 0;
        params.st_status = 0;
        params.gv_status = 0;
        switch (_uploadData.targetsData.subvideo_type) {
            case UploadTargetsData.SUB_VIDEO_TYPE_FACE_CAMERA: // フェイスカメラ動画
                params.cv_status = 0;
                params.av_status = -1;
                params.facecam_refer_id = "";
                break;
            case UploadTargetsData.SUB_VIDEO_TYPE_VOICE: // 音声
                params.av_status = 0;
                params.cv_status = -1;
                params.voice_refer_id = "";
                break;
            case UploadTargetsData.SUB_VIDEO_TYPE_SYNTHESIS_VOICE:
                params.av_status = 2;
                params.cv_status = -1;
                break;
            case UploadTargetsData.SUB_VIDEO_TYPE_SYNTHESIS_FACE_CAMERA:
                params.cv_status = 2;
                params.av_status = -1;
                break;
            case UploadTargetsData.SUB_VIDEO_TYPE_NONE:
            default:
                params.cv_status = -1;
                params.av_status = -1;
                break;
        }
        params.reference_id = "";
        params.twitter_flg = _uploadData.targetsData.twitter_flag;
        params.facebook_flg = _uploadData.targetsData.facebook_flag;
        params.openrec_flg = _uploadData.targetsData.openrec_flag;
        params.metaTags = _uploadData.targetsData.metatags;
        return params;
    }

}
