/*
 * Holds one upload job as a serializable record: the target movie ids, the video hash, one share
 * flag per destination and a result code for each uploaded part and notification call. The
 * six-argument constructor derives the record from the user's input, the movie info and the post
 * data, turning each share switch into SHARED_FLAG_SHARE or SHARED_FLAG_NONE through getSharedFlag
 * and resetting every result to UPLOAD_RESULT_NONE. Other code then reads and updates the public
 * fields directly as each upload step finishes, and toString flattens them all into one string.
 */
package jp.co.dalrizo.openrec.database;

import java.io.Serializable;

import jp.co.dalrizo.openrec.entity.MovieInfo;
import jp.co.dalrizo.openrec.entity.PostCoreData;
import jp.co.dalrizo.openrec.entity.UserInputData;

public class UploadTargetsData implements Serializable {
    /**
     * Values stored in the *_flag fields; getSharedFlag yields only SHARED_FLAG_NONE or
     * SHARED_FLAG_SHARE, so SHARED_FLAG_UNKNOWN appears only where code assigns it directly.
     */
    public static final int SHARED_FLAG_UNKNOWN = -1;
    public static final int SHARED_FLAG_NONE    = 0;
    public static final int SHARED_FLAG_SHARE   = 1;

    /**
     * Codes kept in every result_* and *_upload_result field; a new job starts each of them at
     * UPLOAD_RESULT_NONE.
     */
    public static final int UPLOAD_RESULT_NONE       = 0;
    public static final int UPLOAD_RESULT_SUCCESSES  = 1;
    public static final int UPLOAD_RESULT_FAILED     = 2;

    /**
     * Limit paired with retry_count, which a new job starts at 0.
     */
    public static final int MAX_RETRY_COUNT = 5;

    /**
     * Values stored in subvideo_type, which the constructor copies unchanged from its subVideoType
     * argument.
     */
    public static final int SUB_VIDEO_TYPE_NONE                 = 0;
    public static final int SUB_VIDEO_TYPE_FACE_CAMERA          = 1;
    public static final int SUB_VIDEO_TYPE_VOICE                = 2;
    public static final int SUB_VIDEO_TYPE_SYNTHESIS_FACE_CAMERA= 3;
    public static final int SUB_VIDEO_TYPE_SYNTHESIS_VOICE      = 4;

    /**
     * Values for initial_uploading_status; the six-argument constructor sets UPLOADING, while the
     * no-argument constructor leaves the field at 0, which equals WAIT.
     */
    public static final int INITIAL_UPLOADING_STATE_WAIT        = 0;
    public static final int INITIAL_UPLOADING_STATE_UPLOADING   = 1;


      //投稿対象ゲームID
    public int movie_id;
    public String reference_id;                 //投稿対象ゲーム参照ID
    public String video_md5;                    //動画ファイルハッシュ値
    public int twitter_flag;                    //ツイッターシェアフラグ
    public int facebook_flag;                   //フェイスブックシェアフラグ
    public int openrec_flag;                    //OpenRec TVシェアフラグ
    public int youtube_flag;                    //Youtubeシェアフラグ
    public int niconico_flag;                   //ニコニコ動画シェアフラグ
    public String metatags;                     //メタタグ
    public int retry_count;                     //アップロード再試行回数
    public int result_original_thumb;           //サムネイルオリジナルアップロード結果
    public int result_big_thumb;                //サムネイル大アップロード結果
    public int result_middle_thumb;             //サムネイル中アップロード結果
    public int result_small_thumb;              //サムネイル小アップロード結果
    public int result_video;                    //動画アップロード結果
    public int result_subvideo;                 //サブ動画アップロード結果
    public int notify_upload_api_result;        //動画アップロード完了通知API結果
    public int notify_upload_tpy_api_result;    //動画アップロード完了通知API(Tpy)結果
    public int niconico_upload_result;          //ニコニコ動画アップロード結果
    public int youtube_upload_result;           //Youtubeアップロード結果
    public String youtube_video_id;             //YoutubeのVideoID
    public int subvideo_type;                   //サブ動画種別
    public String meta_data;                    //メタデータ
    public String file_name_prefix;             //ファイル名のキー
    public int initial_uploading_status;        //初期アップロード中フラグ
    public String video_unique_key;             //動画のユニークキー

    /**
     * Leaves every int at 0 and every String at null, so the share flags read SHARED_FLAG_NONE and
     * the results read UPLOAD_RESULT_NONE until assigned.
     */
    public UploadTargetsData() {
    }

    /**
     * Maps a switch state to a stored flag, e.g. true gives 1 and false gives 0.
     */
    public static int getSharedFlag(boolean flag) {
        return flag ? SHARED_FLAG_SHARE : SHARED_FLAG_NONE;
    }

    /**
     * Ids come from movieInfo, tags and meta data from postCoreData, and share flags from
     * userInputData, whose YouTube and nico shares may already have been forced off; none of the
     * three may be null, since fields are read from each.
     */
    public UploadTargetsData(UserInputData userInputData, MovieInfo movieInfo, PostCoreData postCoreData, String md5, int subVideoType, String fileNamePrefix) {
        movie_id                     = movieInfo.movieId;
        reference_id                 = movieInfo.referenceId;
        video_md5                    = md5;
        twitter_flag                 = getSharedFlag(userInputData.shareToTwitter);
        facebook_flag                = getSharedFlag(userInputData.shareToFacebook);
        openrec_flag                 = getSharedFlag(userInputData.shareToOpenrecTv);
        youtube_flag                 = getSharedFlag(userInputData.shareToYoutube);
        niconico_flag                = getSharedFlag(userInputData.shareToNico);
        metatags                     = postCoreData.metaTags;
        // Every counter and result is reset so the job begins as not yet attempted.
        retry_count                  = 0;
        result_original_thumb        = UPLOAD_RESULT_NONE;
        result_big_thumb             = UPLOAD_RESULT_NONE;
        result_middle_thumb          = UPLOAD_RESULT_NONE;
        result_small_thumb           = UPLOAD_RESULT_NONE;
        result_video                 = UPLOAD_RESULT_NONE;
        result_subvideo              = UPLOAD_RESULT_NONE;
        notify_upload_api_result     = UPLOAD_RESULT_NONE;
        notify_upload_tpy_api_result = UPLOAD_RESULT_NONE;
        niconico_upload_result       = UPLOAD_RESULT_NONE;
        youtube_upload_result        = UPLOAD_RESULT_NONE;
        // Empty rather than null until a video id is stored here.
        youtube_video_id             = "";
        subvideo_type                = subVideoType;
        meta_data                    = postCoreData.metaData;
        file_name_prefix             = fileNamePrefix;
        // A job built here starts in the uploading state, not the wait state.
        initial_uploading_status     = INITIAL_UPLOADING_STATE_UPLOADING;
        // The unique key reuses fileNamePrefix, so both fields hold the same value for a new job.
        video_unique_key             = fileNamePrefix;
    }

    @Override
    public String toString() {
        // Appends each field as label:value in declaration order; null Strings print as "null"
        // through StringBuilder.append.
        StringBuilder sb = new StringBuilder();
        sb.append("movie_id:").append(movie_id);
        sb.append("reference_id:").append(reference_id);
        sb.append("video_md5:").append(video_md5);
        sb.append("twitter_flag:").append(twitter_flag);
        sb.append("facebook_flag:").append(facebook_flag);
        sb.append("openrec_flag:").append(openrec_flag);
        sb.append("youtube_flag:").append(youtube_flag);
        sb.append("niconico_flag:").append(niconico_flag);
        sb.append("metatags:").append(metatags);
        sb.append("retry_count:").append(retry_count);
        sb.append("result_original_thumb:").append(result_original_thumb);
        sb.append("result_big_thumb:").append(result_big_thumb);
        sb.append("result_middle_thumb:").append(result_middle_thumb);
        sb.append("result_small_thumb:").append(result_small_thumb);
        sb.append("result_video:").append(result_video);
        sb.append("result_subvideo:").append(result_subvideo);
        sb.append("notify_upload_api_result:").append(notify_upload_api_result);
        sb.append("notify_upload_tpy_api_result:").append(notify_upload_tpy_api_result);
        sb.append("niconico_upload_result:").append(niconico_upload_result);
        sb.append("youtube_upload_result:").append(youtube_upload_result);
        sb.append("youtube_video_id:").append(youtube_video_id);
        sb.append("subvideo_type:").append(subvideo_type);
        sb.append("meta_data:").append(meta_data);
        sb.append("file_name_prefix:").append(file_name_prefix);
        sb.append("initial_uploading_status:").append(initial_uploading_status);
        sb.append("video_unique_key:").append(video_unique_key);
        return sb.toString();
    }
}
