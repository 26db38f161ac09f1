/*
 * Stand-in for the two native libraries behind NativeInterface (NativeFBO and OPENREC: the
 * renderer's frame-buffer code and the recorder's host bridge), which can't be had here. A
 * Robolectric shadow, registered in robolectric.properties: it replaces the class's static block
 * (so no library is loaded), records each call with its arguments, and answers what the callers
 * need (Init, DispToFBO and FboToDisp succeed; YuvToARgb converts the frame for real).
 */
package jp.co.dalrizo.openrec;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(NativeInterface.class)
public class ShadowNativeInterface {

    /** Each call, as "name(arg, ...)", oldest first. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private static void record(String name, Object... args) {
        String line = name + Arrays.toString(args).replace('[', '(').replace(']', ')');
        calls.add(line);
    }

    @Implementation
    protected static void __staticInitializer__() {
        record("<clinit>");
    }

    @Implementation protected static void recxShown() { record("recxShown"); }
    @Implementation protected static void recxHidden() { record("recxHidden"); }
    @Implementation protected static void recxRecordingStarted() { record("recxRecordingStarted"); }
    @Implementation protected static void recxRecordingStopped() { record("recxRecordingStopped"); }
    @Implementation protected static void recxFaceCameraSettingShown() { record("recxFaceCameraSettingShown"); }
    @Implementation protected static void recxFaceCameraSettingHidden(int settingValue) { record("recxFaceCameraSettingHidden", settingValue); }
    @Implementation protected static void videoWillUpload(String videoId, int priority) { record("videoWillUpload", videoId, priority); }
    @Implementation protected static void videoUploadProgressed(String videoId, int byteAmount, float completedFraction) { record("videoUploadProgressed", videoId, byteAmount, completedFraction); }
    @Implementation protected static void videoFinishedUploading(String videoId, int byteAmount, boolean isPublic) { record("videoFinishedUploading", videoId, byteAmount, isPublic); }

    @Implementation
    protected static boolean Init(int width, int height, int bpp, int majorVersion, int minorVersion) {
        record("Init", width, height, bpp, majorVersion, minorVersion);
        return true;
    }

    @Implementation protected static void Release() { record("Release"); }
    @Implementation protected static void BeginDispDraw() { record("BeginDispDraw"); }
    @Implementation protected static void InitFaceCamera(int appId) { record("InitFaceCamera", appId); }
    @Implementation protected static void UpdateCameraFrame(Bitmap bitmap, int x, int y) { record("UpdateCameraFrame", x, y); }

    /** Converts an NV21 frame of x by y pixels into ARGB pixels. */
    @Implementation
    protected static void YuvToARgb(int[] out, byte[] yuv, int x, int y) {
        record("YuvToARgb", x, y);
        int frame = x * y;
        for (int j = 0; j < y; j++) {
            for (int i = 0; i < x; i++) {
                int lum = (yuv[j * x + i] & 0xff);
                int uv = frame + (j >> 1) * x + (i & ~1);
                int v = (yuv[uv] & 0xff) - 128;
                int u = (yuv[uv + 1] & 0xff) - 128;
                int r = clamp(lum + (int) (1.402f * v));
                int g = clamp(lum - (int) (0.344f * u + 0.714f * v));
                int b = clamp(lum + (int) (1.772f * u));
                out[j * x + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    @Implementation protected static boolean DispToFBO() { record("DispToFBO"); return true; }
    @Implementation protected static boolean FboToDisp() { record("FboToDisp"); return true; }
}
