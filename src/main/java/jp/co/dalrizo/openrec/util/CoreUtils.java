/*
 * Forwards UI and upload events by reflection to methods of the class named in CORE_CLASS_NAME, so
 * this code has no compile-time dependency on it. Each public method logs its name and loads the
 * class with Class.forName. It then finds the target by name alone among the class's declared
 * methods and invokes it with a plain Object as receiver, which Method.invoke ignores for static
 * methods. A missing class or method raises a NullPointerException here on purpose. That
 * exception, an access error or an exception inside the target ends only as a log entry, and the
 * caller continues.
 */
package jp.co.dalrizo.openrec.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * コアが参照するメソッド呼び出しを行うクラス.
 */
public class CoreUtils {

    private static final String TAG = CoreUtils.class.getName();

    public static final int VIDEO_TYPE_OPENREC = 1;

    public static final int VIDEO_TYPE_YOUTUBE = 2;

    public static final int VIDEO_TYPE_NICO = 3;

    @SuppressWarnings("SpellCheckingInspection")
    private static final String CORE_CLASS_NAME = "jp.co.dalrizo.openrec.Openrec";
    private static final String METHOD_ON_UI_SHOWN = "onUiShown";
    private static final String METHOD_ON_UI_HIDDEN = "onUiHidden";
    private static final String METHOD_RECX_FACE_CAMERA_SETTING_HIDDEN = "recxFaceCameraSettingHidden";
    private static final String METHOD_RECX_FACE_CAMERA_SETTING_SHOWN = "recxFaceCameraSettingShown";
    private static final String METHOD_CLEAR_METADATA = "clearMetadata";
    private static final String METHOD_START_CAPTURE_INTERNAL = "startCaptureInternal";
    private static final String METHOD_ON_VIDEO_WILL_UPLOAD = "onVideoWillUpload";
    private static final String METHOD_ON_VIDEO_UPLOAD_PROGRESSED = "onVideoUploadProgressed";
    private static final String METHOD_ON_VIDEO_FINISHED_UPLOADING = "onVideoFinishedUploading";

    /**
     * UIの表示をコアに通知する.
     */
    public static void uiShown() {
        LogUtils.LOGD(TAG, "uiShown");
        invokeMethod(CORE_CLASS_NAME, METHOD_ON_UI_SHOWN, null);
    }

    /**
     * UIの非表示をコアに通知する.
     */
    public static void uiHidden() {
        LogUtils.LOGD(TAG, "uiHidden");
        invokeMethod(CORE_CLASS_NAME, METHOD_ON_UI_HIDDEN, null);
    }

    /**
     * 顔出し設定の非表示をコアに通知する.
     *
     * @param mode コアに渡す引数
     */
    public static void cameraSettingHidden(String mode) {
        LogUtils.LOGD(TAG, "cameraSettingHidden");
        // mode is passed as the only argument, so the target must take a single String.
        invokeMethod(CORE_CLASS_NAME, METHOD_RECX_FACE_CAMERA_SETTING_HIDDEN, mode);
    }

    /**
     * 顔出し設定の表示をコアに通知する.
     */
    public static void cameraSettingShown() {
        LogUtils.LOGD(TAG, "cameraSettingShown");
        invokeMethod(CORE_CLASS_NAME, METHOD_RECX_FACE_CAMERA_SETTING_SHOWN, null);
    }

    /**
     * メタデータ削除.
     */
    public static void clearMetadata() {
        LogUtils.LOGD(TAG, "clearMetadata");
        invokeMethod(CORE_CLASS_NAME, METHOD_CLEAR_METADATA, null);
    }

    /**
     * キャプチャー開始.
     */
    public static void startCaptureInternal() {
        LogUtils.LOGD(TAG, "startCaptureInternal");
        invokeMethod(CORE_CLASS_NAME, METHOD_START_CAPTURE_INTERNAL, null);
    }

    /**
     * The int is boxed to Integer for invoke and unboxed to match an int parameter. The lookup
     * ignores parameter types, so the target must accept (String, int) in this order.
     */
    public static void onVideoWillUpload(String videoId, int type) {
        LogUtils.LOGD(TAG, "onVideoWillUpload");
        try {
            Method m = getMethod(CORE_CLASS_NAME, METHOD_ON_VIDEO_WILL_UPLOAD);
            if (m == null) {
                throw new NullPointerException();
            }
            m.invoke(new Object(), videoId, type);
        } catch (NullPointerException ex) {
            LogUtils.LOGE(TAG, ex);
        } catch (InvocationTargetException ex) {
            LogUtils.LOGE(TAG, ex);
        } catch (IllegalAccessException ex) {
            LogUtils.LOGE(TAG, ex);
        }
    }

    public static void onVideoUploadProgressed(String videoId, int type, float progress) {
        LogUtils.LOGD(TAG, "onVideoUploadProgressed");
        try {
            Method m = getMethod(CORE_CLASS_NAME, METHOD_ON_VIDEO_UPLOAD_PROGRESSED);
            if (m == null) {
                throw new NullPointerException();
            }
            // The arguments (String, int, float) must line up with the target's parameters, which
            // the name-only lookup never checks.
            m.invoke(new Object(), videoId, type, progress);
        } catch (NullPointerException ex) {
            LogUtils.LOGE(TAG, ex);
        } catch (InvocationTargetException ex) {
            LogUtils.LOGE(TAG, ex);
        } catch (IllegalAccessException ex) {
            LogUtils.LOGE(TAG, ex);
        }
    }

    public static void onVideoFinishedUploading(String videoId, int type, boolean isCompleted) {
        LogUtils.LOGD(TAG, "onVideoFinishedUploading");
        try {
            Method m = getMethod(CORE_CLASS_NAME, METHOD_ON_VIDEO_FINISHED_UPLOADING);
            if (m == null) {
                throw new NullPointerException();
            }
            m.invoke(new Object(), videoId, type, isCompleted);
        } catch (NullPointerException ex) {
            LogUtils.LOGE(TAG, ex);
        } catch (InvocationTargetException ex) {
            LogUtils.LOGE(TAG, ex);
        } catch (IllegalAccessException ex) {
            LogUtils.LOGE(TAG, ex);
        }
    }

    private static void invokeMethod(String className, String methodName, String param) {
        try {
            Method m = getMethod(className, methodName);
            if (m == null) {
                throw new NullPointerException();
            }
            // A null param selects the no-argument call, so a one-argument target can never
            // receive null through this path.
            if (param == null) {
                m.invoke(new Object());
            } else {
                m.invoke(new Object(), param);
            }
        } catch (NullPointerException ex) {
            LogUtils.LOGE(TAG, ex);
        } catch (InvocationTargetException ex) {
            LogUtils.LOGE(TAG, ex);
        } catch (IllegalAccessException ex) {
            LogUtils.LOGE(TAG, ex);
        }
    }

    private static Method getMethod(String className, String methodName) {
        Class<?> c = getClass(className);
        if (c != null) {
            // getDeclaredMethods includes private methods but not inherited ones, and its order is
            // unspecified, so with an overloaded name whichever comes first is returned. Invoking
            // a private match fails with IllegalAccessException, which is caught and logged.
            Method[] method = c.getDeclaredMethods();
            for (Method m : method) {
                if (m.getName().equals(methodName)) {
                    return m;
                }
            }
        }
        // Null when the class could not be loaded or declares no method of that name.
        return null;
    }

    private static Class<?> getClass(String mClassName) {
        Class<?> c = null;
        try {
            // A null or empty name skips the lookup and returns null.
            if (mClassName != null && mClassName.length() > 0) {
                c = Class.forName(mClassName);
            }
        } catch (Exception ex) {
            LogUtils.LOGE(TAG, ex);
        }
        return c;
    }

}
