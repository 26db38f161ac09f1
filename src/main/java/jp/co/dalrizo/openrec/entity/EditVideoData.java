/*
 * Keeps the editing state for one game video and an optional sub video: the sub video's kind, the
 * measured sizes and duration, the chosen start and end times, and the last trim. The constructor
 * measures the game video and calls changeSubVideo to measure any face camera video; the upload
 * getters later pick trimmed files over the originals once setTrimData has recorded them.
 * isTrimNecessary compares the current range with the one saved by setTrimData, and clearTrimTimes
 * resets that record. save, load and clear move the whole state to and from SharedPreferences
 * under fixed keys, and load restores only when the stored game path matches.
 */
package jp.co.dalrizo.openrec.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.Serializable;

import jp.co.dalrizo.openrec.util.RequestUtils;

public class EditVideoData implements Serializable {
    /**
     * Sub video kinds held in subVideoType; the PLAYING and ADDED kinds keep a separate face or
     * voice file, and isOneStream returns true only for the SYNTHESIS kinds.
     */
    public static final int SUB_VIDEO_NONE              = 0;
    public static final int SUB_VIDEO_PLAYING_FACE      = 1;
    public static final int SUB_VIDEO_PLAYING_VOICE     = 2;
    public static final int SUB_VIDEO_ADDED_FACE        = 3;
    public static final int SUB_VIDEO_ADDED_VOICE       = 4;
    public static final int SUB_VIDEO_SYNTHESIS         = 5;
    public static final int SUB_VIDEO_SYNTHESIS_FACE    = 6;
    public static final int SUB_VIDEO_SYNTHESIS_VOICE   = 7;

    /**
     * Keys used by save, load and clear; all three must list the same keys so load reads back
     * exactly what save wrote.
     */
    private static final String PREFS_KEY_GAME_VIDEO_PATH       = "openrec_edit_video_data_game_video_path";
    private static final String PREFS_KEY_SUB_VIDEO_PATH        = "openrec_edit_video_data_sub_video_path";
    private static final String PREFS_KEY_SUB_VIDEO_TYPE        = "openrec_edit_video_data_sub_video_type";
    private static final String PREFS_KEY_TOTAL_TIME            = "openrec_edit_video_data_total_time";
    private static final String PREFS_KEY_GAME_VIDEO_WIDTH      = "openrec_edit_video_data_game_video_width";
    private static final String PREFS_KEY_GAME_VIDEO_HEIGHT     = "openrec_edit_video_data_game_video_height";
    private static final String PREFS_KEY_FACE_VIDEO_WIDTH      = "openrec_edit_video_data_face_video_width";
    private static final String PREFS_KEY_FACE_VIDEO_HEIGHT     = "openrec_edit_video_data_face_video_height";
    private static final String PREFS_KEY_START_TIME            = "openrec_edit_video_data_start_time";
    private static final String PREFS_KEY_END_TIME              = "openrec_edit_video_data_end_time";
    private static final String PREFS_KEY_CURRENT_TIME          = "openrec_edit_video_data_current_time";
    private static final String PREFS_KEY_TRIM_START_TIME       = "openrec_edit_video_data_trim_start_time";
    private static final String PREFS_KEY_TRIM_END_TIME         = "openrec_edit_video_data_trim_end_time";
    private static final String PREFS_KEY_TRIM_GAME_VIDEO_PATH  = "openrec_edit_video_data_trim_game_video_path";
    private static final String PREFS_KEY_TRIM_SUB_VIDEO_PATH   = "openrec_edit_video_data_trim_sub_video_path";

    private String gameVideoPath;
    private String subVideoPath;
    public int subVideoType;
    public int totalTime;
    public int gameVideoWidth;
    public int gameVideoHeight;
    public int faceVideoWidth;
    public int faceVideoHeight;
    public int startTime;
    public int endTime;
    public int currentTime;
    /**
     * Range and files of the last trim; -1 and null mean no trim has been recorded since
     * construction or clearTrimTimes.
     */
    private int trimStartTime;
    private int trimEndTime;
    private String trimGameVideoPath;
    private String trimSubVideoPath;

    /**
     * Measures the game video and sets up the sub video, then selects the whole video: startTime
     * 0, endTime totalTime, with the cursor at the start.
     */
    public EditVideoData(Context context, String gameVideoPath, int subVideoType, String subVideoPath) {
        this.gameVideoPath = gameVideoPath;
        this.totalTime = RequestUtils.getVideoDuration(context, gameVideoPath);
        // サムネイルのサイズを動画のサイズとみなす
        Bitmap gameVideoThumbnail = RequestUtils.getThumbnailBitmap(context, gameVideoPath);
        // Without a thumbnail both game sizes stay 0; with one, the bitmap is recycled at once
        // because only its size is needed.
        if (gameVideoThumbnail != null) {
            this.gameVideoWidth = gameVideoThumbnail.getWidth();
            this.gameVideoHeight = gameVideoThumbnail.getHeight();
            gameVideoThumbnail.recycle();
        } else {
            this.gameVideoWidth = 0;
            this.gameVideoHeight = 0;
        }
        // Sets subVideoType, subVideoPath and the face sizes through the same path used when the
        // sub video changes later.
        changeSubVideo(context, subVideoType, subVideoPath);
        startTime = 0;
        endTime = totalTime;
        currentTime = startTime;

        // No trim yet, so isTrimNecessary reports true as soon as the range is narrowed.
        trimStartTime = -1;
        trimEndTime = -1;
        trimGameVideoPath = null;
        trimSubVideoPath = null;
    }

    /**
     * Copies every field, private paths and trim state included, so edits on the copy leave the
     * source unchanged.
     */
    public EditVideoData(EditVideoData source) {
        this.gameVideoPath = source.gameVideoPath;
        this.subVideoPath = source.subVideoPath;
        this.subVideoType = source.subVideoType;
        this.totalTime = source.totalTime;
        this.gameVideoWidth = source.gameVideoWidth;
        this.gameVideoHeight = source.gameVideoHeight;
        this.faceVideoWidth = source.faceVideoWidth;
        this.faceVideoHeight = source.faceVideoHeight;
        this.startTime = source.startTime;
        this.endTime = source.endTime;
        this.currentTime = source.currentTime;
        this.trimStartTime = source.trimStartTime;
        this.trimEndTime = source.trimEndTime;
        this.trimGameVideoPath = source.trimGameVideoPath;
        this.trimSubVideoPath = source.trimSubVideoPath;
    }

    /**
     * Overwrites this object's state in place from the source, so every holder of this reference
     * sees the change.
     */
    public void set(EditVideoData source) {
        this.gameVideoPath = source.gameVideoPath;
        this.subVideoPath = source.subVideoPath;
        this.subVideoType = source.subVideoType;
        this.totalTime = source.totalTime;
        this.gameVideoWidth = source.gameVideoWidth;
        this.gameVideoHeight = source.gameVideoHeight;
        this.faceVideoWidth = source.faceVideoWidth;
        this.faceVideoHeight = source.faceVideoHeight;
        this.startTime = source.startTime;
        this.endTime = source.endTime;
        this.currentTime = source.currentTime;
        this.trimStartTime = source.trimStartTime;
        this.trimEndTime = source.trimEndTime;
        this.trimGameVideoPath = source.trimGameVideoPath;
        this.trimSubVideoPath = source.trimSubVideoPath;
    }

    /**
     * Stores the new kind and path, then recomputes the face sizes: face kinds measure the sub
     * video's thumbnail, and all others reset both sizes to 0.
     */
    public void changeSubVideo(Context context, int subVideoType, String subVideoPath) {
        this.subVideoType = subVideoType;
        this.subVideoPath = subVideoPath;
        switch (subVideoType) {
            case SUB_VIDEO_ADDED_FACE:
            case SUB_VIDEO_PLAYING_FACE:
                Bitmap faceVideoThumbnail = RequestUtils.getThumbnailBitmap(context, subVideoPath);
                // When no thumbnail can be made for a face kind, the face sizes keep their
                // previous values rather than being reset.
                if (faceVideoThumbnail != null) {
                    this.faceVideoWidth = faceVideoThumbnail.getWidth();
                    this.faceVideoHeight = faceVideoThumbnail.getHeight();
                    faceVideoThumbnail.recycle();
                }
                break;
            case SUB_VIDEO_NONE:
            case SUB_VIDEO_PLAYING_VOICE:
            case SUB_VIDEO_ADDED_VOICE:
            case SUB_VIDEO_SYNTHESIS:
            case SUB_VIDEO_SYNTHESIS_FACE:
            case SUB_VIDEO_SYNTHESIS_VOICE:
            default:
                this.faceVideoWidth = 0;
                this.faceVideoHeight = 0;
                break;
        }
    }

    /**
     * True only for the ADDED kinds and only when a sub video path is set, e.g.
     * SUB_VIDEO_ADDED_VOICE with an empty path gives false.
     */
    public boolean isRecorded() {
        switch (subVideoType) {
            case SUB_VIDEO_ADDED_FACE:
            case SUB_VIDEO_ADDED_VOICE:
                return !TextUtils.isEmpty(subVideoPath);
            case SUB_VIDEO_NONE:
            case SUB_VIDEO_PLAYING_FACE:
            case SUB_VIDEO_PLAYING_VOICE:
            case SUB_VIDEO_SYNTHESIS:
            case SUB_VIDEO_SYNTHESIS_FACE:
            case SUB_VIDEO_SYNTHESIS_VOICE:
            default:
                return false;
        }
    }

    /**
     * Any change from the defaults counts: with totalTime 100, a range of 0 to 80 gives true,
     * while 0 to 100 with no recorded sub video gives false.
     */
    public boolean isEdited() {
        return this.startTime != 0 || this.endTime != this.totalTime || isRecorded();
    }

    /**
     * True only for the SYNTHESIS kinds; every other value, unknown ones included, gives false.
     */
    public boolean isOneStream() {
        switch (subVideoType) {
            case SUB_VIDEO_NONE:
            case SUB_VIDEO_PLAYING_FACE:
            case SUB_VIDEO_PLAYING_VOICE:
            case SUB_VIDEO_ADDED_FACE:
            case SUB_VIDEO_ADDED_VOICE:
            default:
                return false;
            case SUB_VIDEO_SYNTHESIS:
            case SUB_VIDEO_SYNTHESIS_FACE:
            case SUB_VIDEO_SYNTHESIS_VOICE:
                return true;
        }
    }

    /**
     * Records the current range as trimmed along with the trimmed files, so isTrimNecessary stays
     * false until startTime or endTime changes again.
     */
    public void setTrimData(String trimGameVideoPath, String trimSubVideoPath) {
        this.trimStartTime = startTime;
        this.trimEndTime = endTime;
        this.trimGameVideoPath = trimGameVideoPath;
        this.trimSubVideoPath = trimSubVideoPath;
    }

    /**
     * Returns to the untrimmed state, so the upload getters fall back to the original files.
     */
    public void clearTrimTimes() {
        this.trimStartTime = -1;
        this.trimEndTime = -1;
        this.trimGameVideoPath = null;
        this.trimSubVideoPath = null;
    }

    /**
     * Trimming is needed when the range differs from the last trimmed one and is not the whole
     * video; with totalTime 100, a range of 10 to 90 gives true before any trim and false after
     * setTrimData at 10 to 90, and a range of 0 to 100 always gives false.
     */
    public boolean isTrimNecessary() {
        return (trimStartTime != startTime || trimEndTime != endTime) && (startTime != 0 || endTime != totalTime);
    }

    public String getGameVideoPath() {
        return gameVideoPath;
    }

    public String getSubVideoPath() {
        return subVideoPath;
    }

    /**
     * An empty trimmed path counts as absent, the same as null.
     */
    public String getUploadGameVideoPath() {
        if (!TextUtils.isEmpty(trimGameVideoPath)) {
            // トリミングした動画がある場合は優先して返す
            return trimGameVideoPath;
        }
        return gameVideoPath;
    }

    /**
     * Returns the face camera file to upload, or null when the kind has no separate face file;
     * only PLAYING_FACE can use the trimmed sub file, and ADDED_FACE always returns subVideoPath.
     */
    public String getUploadFacecamVideoPath() {
        switch (subVideoType) {
            case SUB_VIDEO_ADDED_FACE:
                return subVideoPath;
            case SUB_VIDEO_PLAYING_FACE:
                if (!TextUtils.isEmpty(trimSubVideoPath)) {
                    // トリミングした動画がある場合は優先して返す
                    return trimSubVideoPath;
                }
                return subVideoPath;
            case SUB_VIDEO_NONE:
            case SUB_VIDEO_PLAYING_VOICE:
            case SUB_VIDEO_ADDED_VOICE:
            case SUB_VIDEO_SYNTHESIS:
            case SUB_VIDEO_SYNTHESIS_FACE:
            case SUB_VIDEO_SYNTHESIS_VOICE:
            default:
                return null;
        }
    }

    /**
     * Same pattern for voice: ADDED_VOICE returns subVideoPath, PLAYING_VOICE prefers the trimmed
     * sub file, and every other kind returns null.
     */
    public String getUploadVoiceRecordPath() {
        switch (subVideoType) {
            case SUB_VIDEO_ADDED_VOICE:
                return subVideoPath;
            case SUB_VIDEO_PLAYING_VOICE:
                if (!TextUtils.isEmpty(trimSubVideoPath)) {
                    // トリミングした動画がある場合は優先して返す
                    return trimSubVideoPath;
                }
                return subVideoPath;
            case SUB_VIDEO_NONE:
            case SUB_VIDEO_PLAYING_FACE:
            case SUB_VIDEO_ADDED_FACE:
            case SUB_VIDEO_SYNTHESIS:
            case SUB_VIDEO_SYNTHESIS_FACE:
            case SUB_VIDEO_SYNTHESIS_VOICE:
            default:
                return null;
        }
    }

    /**
     * Sizes as decimal text, e.g. "0" when no thumbnail could be measured.
     */
    public String getGameVideoWidth() {
        return String.valueOf(gameVideoWidth);
    }

    public String getGameVideoHeight() {
        return String.valueOf(gameVideoHeight);
    }

    public String getFaceVideoWidth() {
        return String.valueOf(faceVideoWidth);
    }

    public String getFaceVideoHeight() {
        return String.valueOf(faceVideoHeight);
    }

    /**
     * Writes every field under its key; the caller must still commit or apply the editor for the
     * values to be stored.
     */
    public void save(SharedPreferences.Editor editor) {
        editor.putString(PREFS_KEY_GAME_VIDEO_PATH, gameVideoPath);
        editor.putString(PREFS_KEY_SUB_VIDEO_PATH, subVideoPath);
        editor.putInt(PREFS_KEY_SUB_VIDEO_TYPE, subVideoType);
        editor.putInt(PREFS_KEY_TOTAL_TIME, totalTime);
        editor.putInt(PREFS_KEY_GAME_VIDEO_WIDTH, gameVideoWidth);
        editor.putInt(PREFS_KEY_GAME_VIDEO_HEIGHT, gameVideoHeight);
        editor.putInt(PREFS_KEY_FACE_VIDEO_WIDTH, faceVideoWidth);
        editor.putInt(PREFS_KEY_FACE_VIDEO_HEIGHT, faceVideoHeight);
        editor.putInt(PREFS_KEY_START_TIME, startTime);
        editor.putInt(PREFS_KEY_END_TIME, endTime);
        editor.putInt(PREFS_KEY_CURRENT_TIME, currentTime);
        editor.putInt(PREFS_KEY_TRIM_START_TIME, trimStartTime);
        editor.putInt(PREFS_KEY_TRIM_END_TIME, trimEndTime);
        editor.putString(PREFS_KEY_TRIM_GAME_VIDEO_PATH, trimGameVideoPath);
        editor.putString(PREFS_KEY_TRIM_SUB_VIDEO_PATH, trimSubVideoPath);
    }

    /**
     * Restores the saved state only if the stored game path is non-empty and equals this object's
     * gameVideoPath; otherwise it returns false and changes nothing. Each read passes the current
     * value as its default, so a missing key leaves that field as it is.
     */
    public boolean load(SharedPreferences prefs) {
        String prefsGamePath = prefs.getString(PREFS_KEY_GAME_VIDEO_PATH, null);
        if (!TextUtils.isEmpty(prefsGamePath) && prefsGamePath.equals(gameVideoPath)) {
            gameVideoPath = prefs.getString(PREFS_KEY_GAME_VIDEO_PATH, gameVideoPath);
            subVideoPath = prefs.getString(PREFS_KEY_SUB_VIDEO_PATH, subVideoPath);
            subVideoType = prefs.getInt(PREFS_KEY_SUB_VIDEO_TYPE, subVideoType);
            totalTime = prefs.getInt(PREFS_KEY_TOTAL_TIME, totalTime);
            gameVideoWidth = prefs.getInt(PREFS_KEY_GAME_VIDEO_WIDTH, gameVideoWidth);
            gameVideoHeight = prefs.getInt(PREFS_KEY_GAME_VIDEO_HEIGHT, gameVideoHeight);
            faceVideoWidth = prefs.getInt(PREFS_KEY_FACE_VIDEO_WIDTH, faceVideoWidth);
            faceVideoHeight = prefs.getInt(PREFS_KEY_FACE_VIDEO_HEIGHT, faceVideoHeight);
            startTime = prefs.getInt(PREFS_KEY_START_TIME, startTime);
            endTime = prefs.getInt(PREFS_KEY_END_TIME, endTime);
            currentTime = prefs.getInt(PREFS_KEY_CURRENT_TIME, currentTime);
            trimStartTime = prefs.getInt(PREFS_KEY_TRIM_START_TIME, trimStartTime);
            trimEndTime = prefs.getInt(PREFS_KEY_TRIM_END_TIME, trimEndTime);
            trimGameVideoPath = prefs.getString(PREFS_KEY_TRIM_GAME_VIDEO_PATH, trimGameVideoPath);
            trimSubVideoPath = prefs.getString(PREFS_KEY_TRIM_SUB_VIDEO_PATH, trimSubVideoPath);
            return true;
        }
        return false;
    }

    /**
     * Removes every key written by save; as with save, the editor must be committed or applied.
     */
    public static void clear(SharedPreferences.Editor editor) {
        editor.remove(PREFS_KEY_GAME_VIDEO_PATH);
        editor.remove(PREFS_KEY_SUB_VIDEO_PATH);
        editor.remove(PREFS_KEY_SUB_VIDEO_TYPE);
        editor.remove(PREFS_KEY_TOTAL_TIME);
        editor.remove(PREFS_KEY_GAME_VIDEO_WIDTH);
        editor.remove(PREFS_KEY_GAME_VIDEO_HEIGHT);
        editor.remove(PREFS_KEY_FACE_VIDEO_WIDTH);
        editor.remove(PREFS_KEY_FACE_VIDEO_HEIGHT);
        editor.remove(PREFS_KEY_START_TIME);
        editor.remove(PREFS_KEY_END_TIME);
        editor.remove(PREFS_KEY_CURRENT_TIME);
        editor.remove(PREFS_KEY_TRIM_START_TIME);
        editor.remove(PREFS_KEY_TRIM_END_TIME);
        editor.remove(PREFS_KEY_TRIM_GAME_VIDEO_PATH);
        editor.remove(PREFS_KEY_TRIM_SUB_VIDEO_PATH);
    }
}
