/*
 * Declares static native methods for recording and setting-screen events, upload progress reports,
 * and drawing and camera-frame calls, such as a YUV-to-ARGB conversion into an int array. The
 * static block loads both native libraries when the class is first initialized, before any of
 * these methods can run; a missing library fails at that point.
 */
package jp.co.dalrizo.openrec;

import android.graphics.Bitmap;

public class NativeInterface {
    public static native void recxShown();
    public static native void recxHidden();
    public static native void recxRecordingStarted();
    public static native void recxRecordingStopped();

    public static native void recxFaceCameraSettingShown();
    public static native void recxFaceCameraSettingHidden(int settingValue);

    public static native void videoWillUpload(String videoId, int type);
    public static native void videoUploadProgressed(String videoId, int type, float progress);
    public static native void videoFinishedUploading(String videoId, int type, boolean success);

    public static native boolean Init(int width, int height, int bpp, int major_version, int minor_version);
    public static native void Release();
    public static native void BeginDispDraw();
    public static native void InitFaceCamera(int textureId);
    public static native void UpdateCameraFrame(Bitmap bitmap, int x, int y);
    public static native void YuvToARgb(int[] out, byte[] yuv, int width, int height);
    public static native boolean DispToFBO();
    public static native boolean FboToDisp();

    static {
        System.loadLibrary("NativeFBO");
        System.loadLibrary("OPENREC");
    }
}
