package jp.co.dalrizo.openrec;

import unnamed.OpenrecConfig;
import unnamed.OpenrecRecorder;

/**
 * The SDK's core, which its screens and upload services reach by reflection (util.CoreUtils):
 * each method passes the event on to the game's recorder, and to NativeInterface when the game
 * doesn't run on Unity. Every method is public static, and no name is overloaded, as CoreUtils
 * looks them up by name alone.
 */
public final class Openrec {

    /** The recorder the game made last; it hands itself on when it is made. */
    public static OpenrecRecorder recorder;

    private Openrec() {
    }

    /** Where the device list is kept: the recorder's own path for it. */
    public static String getPhoneInfoPath() {
        return recorder.getWhiteBlackListPath();
    }

    public static void onUiShown() {
        if (OpenrecConfig.platform == 3) {
            recorder.sendRecxVisible(true);
        } else {
            NativeInterface.recxShown();
        }
    }

    public static void onUiHidden() {
        if (OpenrecConfig.platform == 3) {
            recorder.sendRecxVisible(false);
        } else {
            NativeInterface.recxHidden();
        }
    }

    public static void recxFaceCameraSettingShown() {
        if (OpenrecConfig.platform == 3) {
            recorder.sendFaceCamSettingShown();
        } else {
            NativeInterface.recxFaceCameraSettingShown();
        }
    }

    /** @param mode "0" screen only, "1" with the face camera, "2" with the voice */
    public static void recxFaceCameraSettingHidden(String mode) {
        if (OpenrecConfig.platform == 3) {
            recorder.sendFaceCamSettingHidden(mode);
        } else {
            NativeInterface.recxFaceCameraSettingHidden(Integer.parseInt(mode));
        }
    }

    public static void clearMetadata() {
        recorder.clearMetaData();
    }

    public static void startCaptureInternal() {
        recorder.beginRecording();
    }

    public static void onVideoWillUpload(String videoId, int type) {
        recorder.notifyVideoWillUpload(videoId, VideoType.of(type));
    }

    public static void onVideoUploadProgressed(String videoId, int type, float progress) {
        recorder.notifyUploadProgress(videoId, VideoType.of(type), progress);
    }

    public static void onVideoFinishedUploading(String videoId, int type, boolean success) {
        recorder.notifyUploadFinished(videoId, VideoType.of(type), success);
    }
}
