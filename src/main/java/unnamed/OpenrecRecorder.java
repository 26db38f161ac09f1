/*
 * Bridges a game to the OpenRec SDK: it records gameplay through a TextureMovieEncoder, opens SDK
 * screens by reflection on OpenrecUi, and reports recording and upload events either to Unity
 * through UnitySendMessage or to NativeInterface. Setters fill fields that later become Bundle
 * extras for the home, post-video and playing views. The recording flags (overlayEnabled,
 * audioEnabled, compositeMode and the gravities) decide which path startRecordingNow,
 * beginRecording and stopRecording take. The constructor registers the instance in
 * Openrec.recorder, picks the bridge, and downloads the device list unless the file exists and was
 * fetched today; getDeviceSupportLevel later filters device lists against Build values. The
 * db_openrec preferences carry the record path and start time between calls: startRecordingNow
 * stores the start time, and getRecordPath turns it into the export file name.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.dalrizo.openrec.Condition;
import jp.co.dalrizo.openrec.FaceCamera;
import jp.co.dalrizo.openrec.FileUtil;
import jp.co.dalrizo.openrec.NativeInterface;
import jp.co.dalrizo.openrec.Openrec;
import jp.co.dalrizo.openrec.TextureMovieEncoder;
import jp.co.dalrizo.openrec.VideoType;
import jp.co.dalrizo.openrec.VideoUploadProgressListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the OpenRec SDK and provides recording controls:
 *   - Recording controls (start, stop, pause)
 *   - Video and user metadata management
 *   - Upload progress listener and callback bridge to Unity or the native side
 *   - White list / black list device capability checks
 */
public final class OpenrecRecorder {

    /** Current video size tracking. */
    private VideoSize videoSize;

    /** Microphone capture state. */
    private AudioRecordState audioState;

    // --- Video Metadata ---
    private String title = "";
    /**
     * nickname, title and metaTags become an empty string when null before they go into a Bundle;
     * playerId is put as stored.
     */
    private String nickname = "";
    /**
     * score and level stay -1 until set and are sent with that value; no range check is applied to
     * either.
     */
    private long score = -1;
    private int level = -1;
    /**
     * Created lazily by putMetaData and putNumericMetaData, which share this one object, so a
     * repeated key replaces the earlier entry; clearMetaData sets it back to null, and
     * showPostVideoView then sends an empty string.
     */
    private JSONObject metaData = null;
    private String playerId = "";
    private String metaTags = "";
    /** Niconico API keys: [0]=clientId, [1]=clientSecret, [2]=callbackUrl. */
    private String[] nicoKeys = new String[]{"", "", ""};

    // --- Unity Bridge ---
    private Class unityClass = null;
    /**
     * Found by initUnityBridge through reflection; every Unity send checks it for null first, so
     * messages are dropped without error when it was not found.
     */
    private Method unitySendMessage = null;

    // --- Recording Settings ---
    /** Face camera position index, converted by toGravity(). */
    int faceCamGravity = 0;
    /**
     * Passed as the boolean argument of OpenrecUi.startRec; setFaceCamPosition and
     * startRecordingWith write it.
     */
    private boolean faceCamEnabled = true;
    /**
     * Position index, not a Gravity value: toGravity converts it for the last argument of
     * startRec. setFaceCamPosition writes this field, not faceCamGravity.
     */
    private int commentGravity = 1;

    // --- Upload Listener ---
    private VideoUploadProgressListener uploadListener = null;

    // --- Recording Config ---
    private boolean overlayEnabled = false;
    /**
     * overlayEnabled wins over audioEnabled wherever rec_mode is derived, so both true give mode
     * 1.
     */
    private boolean audioEnabled = false;
    /**
     * When true, the UI calls use OpenrecConfig.privateDevKey in place of devKey and also pass the
     * flag as the private extra.
     */
    private boolean privateMode = false;

    /** Composite mode passed to the upload view and stored with the recording. */
    int compositeMode = 1;

    /**
     * micGain and faceCamScale are kept in 0 to 2 by their setters; values outside that range
     * reset to 1.
     */
    private float micGain = 1.0f;
    private float faceCamScale = 1.0f;
    /**
     * -1 until setLanguage is called; put unchanged as the language extra of each OpenrecUi
     * bundle.
     */
    private int language = -1;

    // Static
    /** Set until the first frame while recording has supplied the video size. */
    public static boolean enabled = true;

    /**
     * Set by getDeviceSupportLevel: 1 once the specific-list check passes, 2 when the GLES 3
     * library was loaded from one of the lib64 paths.
     */
    private int glesVersion = 0;
    /**
     * Multiplier floatsToShorts applies to each float sample before it keeps the low 16 bits.
     */
    private int shortScale = 0x4010;
    /**
     * Shared by every loadNativeLibrary call: once one existing file has been tried, the outcome
     * stays in nativeLoaded and no further System.load happens.
     */
    private boolean nativeLoadAttempted = false;
    private boolean nativeLoaded = false;

    // --- Core Objects ---
    Activity activity;

    /** Encoder from the OpenRec SDK. */
    TextureMovieEncoder encoder;

    /** In-game face camera overlay. */
    FaceCamera faceCamera;

    /** Window container for the face camera. */
    FrameLayout overlayLayout;

    /**
     * Clears only the recorder's field; removing the view from the WindowManager is not part of
     * this method.
     */
    static FrameLayout clearOverlayLayout(OpenrecRecorder recorder, FrameLayout layout) {
        recorder.overlayLayout = null;
        return null;
    }

    /**
     * Clears only the recorder's faceCamera field; getFaceCamState then throws
     * NullPointerException until showFaceCamera runs again.
     */
    static FaceCamera clearFaceCamera(OpenrecRecorder recorder, FaceCamera camera) {
        recorder.faceCamera = null;
        return null;
    }

    /**
     * Adds a bordered window with the face camera, placed by the given gravity
     * with a 10dp margin from the screen edges.
     */
    static void showFaceCamera(OpenrecRecorder recorder, TextureMovieEncoder encoder, int gravity) {
        // Any exception is printed and swallowed, so a caller cannot tell whether the window was
        // added.
        try {
            WindowManager windowManager = recorder.activity.getWindowManager();
            // TYPE_APPLICATION_PANEL attaches the window to the activity; NOT_FOCUSABLE with
            // NOT_TOUCH_MODAL keeps key input with the game and lets touches outside the panel
            // reach the windows behind it.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            DisplayMetrics metrics = recorder.activity.getResources().getDisplayMetrics();
            // Side length in pixels from the SDK helper; the window itself is wrap-content, so
            // this value only positions it.
            int size = (int) FaceCamera.getQuarterScreenSize(recorder.activity);
            // 10dp margin: on a density 3.0 screen this is 30 pixels.
            int margin = (int) (metrics.density * 10.0F);

            int top;
            // 0xf0 keeps the vertical gravity bits. Example on a 1080x1920 screen with density 3
            // and size 270: BOTTOM gives top = 1920 - 30 - 270 = 1620, CENTER_VERTICAL gives (1920
            // - 270) / 2 = 825, and anything else, TOP included, gives 30.
            if ((gravity & 0xf0) == Gravity.BOTTOM) {
                top = metrics.heightPixels - margin - size;
            } else if ((gravity & 0xf0) == Gravity.CENTER_VERTICAL) {
                top = (metrics.heightPixels - size) / 2;
            } else {
                top = margin;
            }

            int left = margin;
            // These are the horizontal bits: LEFT and anything else keep the left margin.
            if ((gravity & 0xf) == Gravity.RIGHT) {
                left = metrics.widthPixels - margin - size;
            } else if ((gravity & 0xf) == Gravity.CENTER_HORIZONTAL) {
                left = (metrics.widthPixels - size) / 2;
            }

            params.y = top;
            params.x = left;
            // x and y are absolute offsets because the window gravity is fixed to top-left; the
            // requested gravity only chose the numbers above.
            params.gravity = Gravity.LEFT | Gravity.TOP;
            recorder.overlayLayout = new FrameLayout(recorder.activity);
            // A 1dp padding over a white background shows as a white border around the camera
            // view.
            int border = (int) (1.0F * metrics.density);
            recorder.overlayLayout.setPadding(border, border, border, border);
            int color = recorder.activity.getResources().getColor(android.R.color.white);
            recorder.overlayLayout.setBackgroundColor(color);
            windowManager.addView(recorder.overlayLayout, params);
            // The face camera is created inside the layout only after the window is attached, and
            // the encoder is then registered as its callback.
            recorder.faceCamera = FaceCamera.create(recorder.overlayLayout, recorder.activity);
            recorder.faceCamera.setOnFaceCameraCallback(encoder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the stop only to Unity via sendRecordingState, which returns at once unless platform
     * is 3; unlike notifyRecordingStarted there is no NativeInterface branch.
     */
    static void notifyRecordingStopped(OpenrecRecorder recorder, boolean started) {
        recorder.sendRecordingState(false);
    }

    /**
     * Forwards to notifyRecordingStarted, so the start notice goes out before encoder.start is
     * called.
     */
    static void onRecordingReady(OpenrecRecorder recorder, boolean hasAudio, boolean hasOverlay) {
        recorder.notifyRecordingStarted(hasAudio, hasOverlay);
    }

    /**
     * Constructs the recorder wrapper.
     *
     * @param act         the game's main Activity
     * @param niconicoKeys {S3 access key, S3 secret key, device list base URL} or null
     */
    public OpenrecRecorder(Activity act, String[] niconicoKeys) {
        this.activity = act;
        // Registers this instance in a static field of Openrec, so a later construction replaces
        // it there.
        Openrec.recorder = this;
        this.videoSize = VideoSize.getInstance();
        // The encoder receives this recorder, so the two refer to each other from construction on.
        this.encoder = new TextureMovieEncoder(act, this);

        // Apply server keys if provided
        if (niconicoKeys != null && niconicoKeys.length == 3) {
            OpenrecConfig.s3AccessKey = niconicoKeys[0];
            OpenrecConfig.s3SecretKey = niconicoKeys[1];
            OpenrecConfig.deviceListUrl = niconicoKeys[2] + "devices_list/white_black_list_android_";
        }

        // Initialize unity bridge
        initUnityBridge();

        // Download the white/black list at most once a day
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis()));
        // The list lives on external storage under a folder named by the package name hash; see
        // getWhiteBlackListPath.
        String fullPrefsPath = getWhiteBlackListPath();

        PrefsHolder prefs = new PrefsHolder(this.activity);
        // Date of the last successful download, written by VersionCheckTask.onPostExecute; the
        // yyyy-MM-dd format makes the comparison with today a plain string equality.
        String lastCheck = prefs.preferences.getString("upload_version_date", null);

        File listFile = new File(fullPrefsPath);
        // Downloads when the file is missing, no date was stored, or the stored date differs from
        // today, so a deleted file is fetched again even on the same day.
        if (!listFile.exists() || TextUtils.isEmpty(lastCheck) || !lastCheck.equals(today)) {
            VersionCheckTask task = new VersionCheckTask(prefs, today);
            // Name is the configured prefix plus the SDK version, so a version string V gives
            // white_black_list_android_V.json.
            String url = OpenrecConfig.deviceListUrl + getOpenrecVersion() + ".json";
            // AsyncTask.execute runs download off the calling thread; the constructor does not
            // wait for it to finish.
            task.execute(new String[]{url, fullPrefsPath});
        }

        // Initialize the recording path
        getRecordPath();
    }

    // --- Getters ---
    public final Activity getActivity() { return activity; }
    public final void setTitle(String title) { this.title = title; OpenrecLog.debug("meta info : " + title); }
    public final void setNickname(String nickname) { this.nickname = nickname; }
    public final void setLevel(int level) { this.level = level; }
    public final void setScore(long score) { this.score = score; }

    /**
     * Stores {displayValue, numericValue} under key in the shared metaData object; e.g. key score
     * with "1,200 pts" and 1200 becomes {"score":{"displayValue":"1,200
     * pts","numericValue":1200}}.
     */
    public final void putNumericMetaData(String key, String displayValue, int numericValue) {
        try {
            JSONObject entry = new JSONObject();
            entry.put("displayValue", displayValue);
            entry.put("numericValue", numericValue);
            if (metaData == null) metaData = new JSONObject();
            metaData.put(key, entry);
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Same as putNumericMetaData without numericValue; a key used by both methods keeps whichever
     * call came last.
     */
    public final void putMetaData(String key, String displayValue) {
        try {
            JSONObject entry = new JSONObject();
            entry.put("displayValue", displayValue);
            if (metaData == null) metaData = new JSONObject();
            metaData.put(key, entry);
        } catch (JSONException e) { e.printStackTrace(); }
    }

    public final void clearMetaData() { metaData = null; }
    public final void setPlayerId(String id) { this.playerId = id; }
    public final void setPrivateMode(boolean value) { this.privateMode = value; }
    /**
     * Null or arrays shorter than three are ignored and the previous keys stay; the given array is
     * kept by reference. The debug log masks index 1.
     */
    public final void setNicoKeys(String[] keys) {
        if (keys != null && keys.length >= 3) {
            this.nicoKeys = keys;
            OpenrecLog.debug("niconico key : " + nicoKeys[0] + ",***," + nicoKeys[2]);
        }
    }

    // --- Unity Bridge ---
    private void initUnityBridge() {
        // Platform 3 means the Unity player class and its UnitySendMessage(String, String, String)
        // were both found; 2 means the class is absent. If the class loads but the method is
        // missing, platform keeps its previous value.
        try {
            unityClass = loadClass("com.unity3d.player.UnityPlayer");
            if (unityClass != null) {
                unitySendMessage = findMethod(unityClass, "UnitySendMessage",
                        new Class[]{String.class, String.class, String.class});
                if (unitySendMessage != null) OpenrecConfig.platform = 3;
            } else {
                OpenrecConfig.platform = 2;
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Unity sends all target a GameObject named RecordController, with the method name second and
     * a message string third, as UnitySendMessage expects.
     */
    private void sendRecordingState(boolean isRecording) {
        if (OpenrecConfig.platform != 3) return;
        try {
            if (unitySendMessage != null) {
                Object[] args = new Object[3];
                args[0] = "RecordController";
                args[1] = isRecording ? "RecxRecordingStarted" : "RecxRecordingStopped";
                args[2] = "";
                // Method.invoke ignores the receiver for a static method, so passing the class
                // object here has no effect on the call.
                unitySendMessage.invoke(unityClass, args);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Sends recxShown or recxHidden with an empty message; does nothing outside platform 3.
     */
    public final void sendRecxVisible(boolean isVisible) {
        if (OpenrecConfig.platform != 3) return;
        try {
            if (unitySendMessage != null) {
                unitySendMessage.invoke(unityClass, "RecordController",
                    isVisible ? "recxShown" : "recxHidden", "");
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The settings string is passed through unchanged as the Unity message.
     */
    public final void sendFaceCamSettingHidden(String settings) {
        if (OpenrecConfig.platform != 3) return;
        try {
            if (unitySendMessage != null) {
                Object[] args = new Object[3];
                args[0] = "RecordController";
                args[1] = "recxFaceCameraSettingHidden";
                args[2] = settings;
                unitySendMessage.invoke(unityClass, args);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public final void sendFaceCamSettingShown() {
        if (OpenrecConfig.platform != 3) return;
        try {
            if (unitySendMessage != null) {
                unitySendMessage.invoke(unityClass, "RecordController",
                    "recxFaceCameraSettingShown", "");
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    // --- Upload Actions ---
    public final void showHomePage() {
        // The beforeRecxShown message goes out first, ahead of the reflective call that opens the
        // home view.
        notifyBeforeRecxShown();
        // privateMode selects which developer key the SDK receives.
        String devKey = privateMode ? OpenrecConfig.privateDevKey : OpenrecConfig.devKey;
        OpenrecLog.debug("show home page : " + devKey);

        Bundle bundle = new Bundle();
        bundle.putString("dev_key", devKey);
        bundle.putString("nickname", this.nickname != null ? this.nickname : "");
        bundle.putString("player_id", this.playerId);
        bundle.putInt("level", this.level);
        bundle.putBoolean("private", this.privateMode);
        // nicoKeys entries may be null when set through setNicoKeys, so each is replaced by an
        // empty string.
        bundle.putString("nico_client_id", this.nicoKeys[0] != null ? this.nicoKeys[0] : "");
        bundle.putString("nico_client_secret", this.nicoKeys[1] != null ? this.nicoKeys[1] : "");
        bundle.putString("nico_callback_url", this.nicoKeys[2] != null ? this.nicoKeys[2] : "");
        bundle.putInt("language", this.language);
        // Opens the SDK screen through reflection; if OpenrecUi or showHomeView(Context, Bundle)
        // is missing, nothing happens and no error reaches the caller.
        invokeStatic("jp.co.dalrizo.openrec.OpenrecUi", "showHomeView",
                new Class[]{Context.class, Bundle.class},
                new Object[]{this.activity, bundle});
    }

    /**
     * Sends beforeRecxShown to Unity; showHomePage and showPostVideoView call it,
     * showHomeViewWithConditions does not.
     */
    private void notifyBeforeRecxShown() {
        if (OpenrecConfig.platform != 3) return;
        if (OpenrecConfig.platform == 3) {
            try {
                if (unitySendMessage != null) {
                    unitySendMessage.invoke(unityClass, "RecordController", "beforeRecxShown", "");
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Re-runs bridge detection so platform reflects the classes present now, then asks OpenrecUi
     * to retry uploads only when the platform is not 3.
     */
    public final void refreshUploadState() {
        initUnityBridge();
        if (OpenrecConfig.platform != 3) forceRetryUpload();
    }

    public final void forceRetryUpload() {
        invokeStatic("jp.co.dalrizo.openrec.OpenrecUi", "uploadForceRetry",
                new Class[]{Context.class}, new Object[]{this.activity});
    }

    /**
     * The Condition's toString becomes the conditions extra.
     */
    public final void showHomeView(Condition condition) {
        showHomeViewWithConditions(condition.toString());
    }

    /**
     * Builds the same bundle as showHomePage plus a conditions string, but does not send
     * beforeRecxShown first.
     */
    public final void showHomeViewWithConditions(String conditions) {
        String devKey = privateMode ? OpenrecConfig.privateDevKey : OpenrecConfig.devKey;
        OpenrecLog.debug("show home page : " + devKey);

        Bundle bundle = new Bundle();
        bundle.putString("dev_key", devKey);
        bundle.putString("nickname", this.nickname != null ? this.nickname : "");
        bundle.putString("player_id", this.playerId);
        bundle.putInt("level", this.level);
        bundle.putString("conditions", conditions);
        bundle.putBoolean("private", this.privateMode);
        bundle.putString("nico_client_id", this.nicoKeys[0] != null ? this.nicoKeys[0] : "");
        bundle.putString("nico_client_secret", this.nicoKeys[1] != null ? this.nicoKeys[1] : "");
        bundle.putString("nico_callback_url", this.nicoKeys[2] != null ? this.nicoKeys[2] : "");
        bundle.putInt("language", this.language);
        invokeStatic("jp.co.dalrizo.openrec.OpenrecUi", "showHomeView",
                new Class[]{Context.class, Bundle.class},
                new Object[]{this.activity, bundle});
    }

    public final void showPostVideoView() {
        notifyBeforeRecxShown();
        String devKey = privateMode ? OpenrecConfig.privateDevKey : OpenrecConfig.devKey;
        // The log masks the S3 secret and the client secret as ***.
        OpenrecLog.debug("show video page : " + devKey + ", " + OpenrecConfig.s3AccessKey + " , ***"
                + " , " + nicoKeys[0] + " , ***" + " , " + nicoKeys[2]
                + " , " + title + ", metatags: " + metaTags);

        Bundle bundle = new Bundle();
        // Unlike the home views, devKey is guarded against null here.
        bundle.putString("dev_key", devKey != null ? devKey : "");
        bundle.putString("s3_access_key", OpenrecConfig.s3AccessKey != null ? OpenrecConfig.s3AccessKey : "");
        bundle.putString("s3_secret_key", OpenrecConfig.s3SecretKey != null ? OpenrecConfig.s3SecretKey : "");
        bundle.putString("nico_client_id", nicoKeys[0] != null ? nicoKeys[0] : "");
        bundle.putString("nico_client_secret", nicoKeys[1] != null ? nicoKeys[1] : "");
        bundle.putString("nico_callback_url", nicoKeys[2] != null ? nicoKeys[2] : "");
        bundle.putString("title", title != null ? title : "");
        bundle.putString("nickname", nickname != null ? nickname : "");
        bundle.putString("metaTags", metaTags != null ? metaTags : "");
        bundle.putString("player_id", playerId);
        bundle.putLong("score", score);
        bundle.putInt("level", level);
        // The whole metadata object is serialized to one JSON string; with no metadata an empty
        // string is sent.
        bundle.putString("meta_data", metaData != null ? metaData.toString() : "");
        bundle.putBoolean("private", privateMode);
        bundle.putInt("composite_mode", compositeMode);
        // Same derivation as in startRecordingNow: overlay gives 1, else audio gives 2, else 0;
        // overlay and audio both on still give 1.
        int recMode = 0;
        if (overlayEnabled) {
            recMode = 1;
        } else if (audioEnabled) {
            recMode = 2;
        }
        bundle.putInt("rec_mode", recMode);
        bundle.putInt("language", language);
        invokeStatic("jp.co.dalrizo.openrec.OpenrecUi", "showPostVideoView",
                new Class[]{Context.class, Bundle.class},
                new Object[]{this.activity, bundle});
    }

    // OpenRec SDK
    public final String getOpenrecVersion() {
        // Returns null when the SDK class or getVersion(Context) is not found, or when the call
        // throws.
        String result = null;
        Class<?> uiClass = loadClass("jp.co.dalrizo.openrec.OpenrecUi");
        Method m = null;
        if (uiClass != null) {
            m = findMethod(uiClass, "getVersion", new Class[]{Context.class});
        }
        if (m != null) {
            try {
                result = (String) m.invoke(uiClass, new Object[]{this.activity});
            } catch (Exception e) { e.printStackTrace(); }
        }
        return result;
    }

    public final String getWhiteBlackListPath() {
        // getExternalStorageDirectory returns a File, joined here through its string form.
        String extPath = Environment.getExternalStorageDirectory() + "/openrec/";
        String pkg = this.activity.getPackageName();
        // String.hashCode can be negative, so the folder name may start with a minus sign;
        // getRecordPath uses the same folder.
        return extPath + pkg.hashCode() + File.separator + "white_black_list_android.json";
    }

    // Device Support Checks
    public final int getDeviceSupportLevel() {
        // Result: 0 when a black list entry matches, when the specific list passes but no
        // libGLESv3.so loads, or on any exception; 1 when a white list entry matches; 2 when
        // neither list matches.
        int level = 0;
        try {
            // Entries of the specific list that match this device; their specific field holds
            // names separated by |.
            ArrayList<JSONObject> deviceList = loadDeviceList(this.activity, "specific list");
            boolean deviceOk = true;
            if (deviceList.size() > 0) {
                for (int i = 0; i < deviceList.size(); i++) {
                    JSONObject entry = deviceList.get(i);
                    String specifics = getJsonString(entry, "specific");
                    // Example: "oldprocess|x" splits into oldprocess and x, and the first sets
                    // deviceOk false; the break leaves only the inner loop, and the outcome is the
                    // same either way.
                    String[] types = specifics.split("\\|", 0);
                    for (int j = 0; j < types.length; j++) {
                        if (types[j].equals("oldprocess")) {
                            deviceOk = false;
                            break;
                        }
                    }
                }
            }

            // With an oldprocess entry the GLES probe below is skipped entirely and only the black
            // and white lists decide.
            if (deviceOk) {
                glesVersion = 1;
                float glesVer = 2.0f;
                // Paths are tried in order and the first that loads ends the chain; because
                // loadNativeLibrary remembers its first attempt, any later existing path returns
                // that same result.
                if (loadNativeLibrary("/system/lib/libGLESv3.so")) {
                    glesVer = 3.0f;
                } else if (loadNativeLibrary("/system/lib64/libGLESv3.so")) {
                    glesVersion = 2;
                    glesVer = 3.0f;
                } else if (loadNativeLibrary("/vendor/lib/egl/libGLESv3.so")) {
                    glesVer = 3.0f;
                } else if (loadNativeLibrary("/vendor/lib64/egl/libGLESv3.so")) {
                    glesVersion = 2;
                    glesVer = 3.0f;
                } else if (loadNativeLibrary("/system/lib/egl/libGLESv3.so")) {
                    glesVer = 3.0f;
                } else if (loadNativeLibrary("/system/lib64/egl/libGLESv3.so")) {
                    glesVersion = 2;
                    glesVer = 3.0f;
                }

                // No loadable libGLESv3.so on any path gives 0 before the black and white lists
                // are read.
                if (glesVer < 3.0f) return level;
            }

            ArrayList<JSONObject> blackList = loadDeviceList(this.activity, "black list");
            // Any matching black list entry wins with 0; otherwise a white list match gives 1 and
            // no match at all gives 2.
            if (blackList.size() <= 0) {
                ArrayList<JSONObject> whiteList = loadDeviceList(this.activity, "white list");
                if (whiteList.size() > 0) return 1;
                return 2;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    // Reflection Helpers
    private static Class loadClass(String className) {
        // Null or empty names give null without calling Class.forName; a failed load also gives
        // null.
        if (className == null || className.length() <= 0) return null;
        try {
            return Class.forName(className);
        } catch (Exception e) { return null; }
    }

    /**
     * getMethod finds public methods only, inherited ones included; a missing method is printed
     * and gives null.
     */
    private static Method findMethod(Class clazz, String methodName, Class[] paramTypes) {
        if (clazz == null || methodName == null || methodName.length() <= 0) return null;
        try {
            return clazz.getMethod(methodName, paramTypes);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A missing class or method makes this a no-op and exceptions from the call are printed, so
     * callers never learn whether the SDK call ran; its return value is discarded.
     */
    private static void invokeStatic(String className, String methodName, Class[] paramTypes, Object[] args) {
        Class<?> clazz = loadClass(className);
        if (clazz != null) {
            Method m = findMethod(clazz, methodName, paramTypes);
            if (m != null) {
                try {
                    m.invoke(clazz, args);
                } catch (Exception e) { e.printStackTrace(); }
            }
        }
    }

    // Encoder Control
    public final boolean isRecording() { return encoder.isRecording(); }

    /**
     * The AudioRecord is created once and kept in audioState, so later calls reuse the same sample
     * rate and buffer even if OpenrecConfig changed.
     */
    final void startAudioThread() {
        if (audioState == null) {
            audioState = new AudioRecordState();
        }

        if (audioState.audioRecord == null) {
            if (OpenrecConfig.useStandardSampleRate) {
                // Standard rate of 44100 Hz; otherwise the configured rate is used as is.
                audioState.sampleRate = 44100;
            } else {
                audioState.sampleRate = OpenrecConfig.sampleRate;
            }
            // getMinBufferSize returns a negative error code for unsupported settings, and the
            // byte array allocation then throws.
            audioState.bufferSize = AudioRecord.getMinBufferSize(
                audioState.sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            // Stereo 16-bit PCM from the microphone with the minimum buffer size; the byte buffer
            // gets the same size.
            audioState.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, audioState.sampleRate,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, audioState.bufferSize);
            audioState.buffer = new byte[audioState.bufferSize];
        }

        // This is the flag stopRecording clears; each call starts a new thread sharing the same
        // audioState.
        audioState.recording = true;
        Thread audioThread = new Thread(new AudioThreadRunnable(audioState));
        audioThread.start();
    }


    public final boolean isPaused() { return encoder.isPaused(); }
    public final void releaseEncoder() { encoder.releaseAll(); }
    public final void feedAudio(int index, byte[] data, long timestampUs) {
        encoder.feedAudio(index, data, timestampUs);
    }

    // Audio Conversion
    public final byte[] floatsToShorts(float[] src) {
        // Two bytes per sample, little-endian, with the low byte first.
        byte[] result = new byte[src.length * 2];
        for (int i = 0; i < src.length; i++) {
            // Each sample is scaled by shortScale and truncated toward zero, and only the low 16
            // bits are written. Example: 0.5 times 0x4010 is 0x2008, written as bytes 0x08 then
            // 0x20; -0.5 gives -0x2008, written as 0xF8 then 0xDF.
            int val = (int)(src[i] * shortScale);
            byte[] bytes = new byte[]{(byte)(val & 0xff), (byte)(val >> 8 & 0xff)};
            // A two-byte array per sample is copied into place at offset i * 2.
            System.arraycopy(bytes, 0, result, i * 2, bytes.length);
        }
        return result;
    }

    public final void setVideoWidth(int width) { videoSize.setWidth(width); }
    public final void setVideoHeight(int height) { videoSize.setHeight(height); }
    public final void finishEncoding() { encoder.finishEncoding(); }

    // Pause/Resume
    public final void pauseRecording() { encoder.pause(); }

    public final void resetEncoder(int surfaceId, int eglContext) { TextureMovieEncoder.resetFrameBuffer(); }

    public final void flushEncoder(int x, int y, int width, int height) { TextureMovieEncoder.recordFrame(); }

    /**
     * Resumes the encoder after pauseRecording; the first start goes through
     * notifyRecordingStarted instead.
     */
    public final void startEncoder() {
        encoder.resume();
    }

    public final void setAudioEnabled(boolean enabled) {
        this.audioEnabled = enabled;
    }

    /**
     * Writes faceCamGravity, which startRecordingNow converts with toGravity as the first Gravity
     * argument of startRec.
     */
    public final void setOverlayEnabled(boolean enabled, int gravity) {
        this.overlayEnabled = enabled;
        this.faceCamGravity = gravity;
    }

    /**
     * The gravity argument is stored in commentGravity, the position sent last to startRec.
     */
    public final void setFaceCamPosition(boolean enabled, int gravity) {
        this.faceCamEnabled = enabled;
        this.commentGravity = gravity;
    }

    /** Intentionally empty. */
    public static void doNothing() {
    }

    /**
     * The first call while recording only takes the video size; every other
     * call feeds the data to the encoder.
     */
    public final void onAudioFrame(byte[] data, int width, int height, long timestamp) {
        // enabled is static, so the size is taken once per process until enabled is set true
        // again; frames arriving while not recording are fed with index -1 and timestamp 0.
        if (!encoder.isRecording() || !enabled) {
            feedAudio(-1, data, 0L);
        } else {
            setVideoWidth(width);
            setVideoHeight(height);
            enabled = false;
        }
    }

    /**
     * Removes the files of the previous recording, stores the start time and
     * recording config, and starts recording in the OpenRec UI.
     */
    public final void startRecordingNow() {
        // Delete the previous recording
        String oldPath = activity.getSharedPreferences("db_openrec", Context.MODE_PRIVATE)
            .getString("openrec_record_path", null);
        // The stored path is the one last written by getRecordPath, so this removes the previous
        // export file.
        if (oldPath != null) {
            File f = new File(oldPath);
            if (f.exists()) f.delete();
        }

        // Clean facecam temp files
        String path = activity.getSharedPreferences("db_openrec", Context.MODE_PRIVATE)
            .getString("openrec_record_path", null);
        String exportSuffix = "_export.mp4";
        Pattern p = Pattern.compile(exportSuffix);
        // Companion names come from the same path; for example X_export.mp4 gives
        // X_playing_facecam.mp4 and X_playing_facecam-0.mp4.
        if (path != null) {
            Matcher m = p.matcher(path);
            // replaceFirst resets the matcher before it runs, so the second call also works on the
            // unmodified path.
            String facecamPath = m.replaceFirst("_playing_facecam.mp4");
            File f = new File(facecamPath);
            if (f.exists()) f.delete();

            String facecamPartPath = m.replaceFirst("_playing_facecam-0.mp4");
            f = new File(facecamPartPath);
            if (f.exists()) f.delete();
        }

        // Save recording start timestamp
        SharedPreferences pref = activity.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        // yyyyMMddHHmmss in the device time zone; getRecordPath reads this value to name the
        // export file.
        String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
            .format(new Date(System.currentTimeMillis()));
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("openrec_record_start_time", now);
        // commit writes synchronously, so the start time is stored before startRec is invoked
        // below.
        editor.commit();

        // Store the recording config
        SharedPreferences configPref = activity.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        SharedPreferences.Editor configEditor = configPref.edit();
        configEditor.putInt("composite_mode", compositeMode);
        int recMode = 0;
        if (overlayEnabled) {
            recMode = 1;
        } else if (audioEnabled) {
            recMode = 2;
        }
        configEditor.putInt("rec_mode", recMode);
        configEditor.commit();

        // Only compositeMode 2 takes the composite branch; any other value, 1 by default, records
        // with the derived mode.
        if (compositeMode != 2) {
            // Normal mode: pass recMode (0=none, 1=overlay, 2=audio)
            recMode = 0;
            if (overlayEnabled) {
                recMode = 1;
            } else if (audioEnabled) {
                recMode = 2;
            }
        } else {
            // Composite mode: OpenRec records with mode 0; the overlay is
            // started here on the UI thread
            recMode = 0;
            // runOnUiThread runs the runnable at once when called on the UI thread; otherwise it
            // is queued and may run after startRec below.
            if (overlayEnabled) {
                OverlayStartRunnable runnable = new OverlayStartRunnable(this);
                this.activity.runOnUiThread(runnable);
            }
        }
        // startRec gets the activity, the mode, the face camera Gravity, the face camera flag and
        // the comment Gravity; indexes are converted here, e.g. faceCamGravity 3 becomes BOTTOM |
        // RIGHT.
        invokeStatic("jp.co.dalrizo.openrec.OpenrecUi", "startRec",
                new Class[]{Activity.class, Integer.TYPE, Integer.TYPE, Boolean.TYPE, Integer.TYPE},
                new Object[]{activity, recMode, toGravity(faceCamGravity), faceCamEnabled, toGravity(commentGravity)});
    }

    /**
     * Starts the encoder; with the overlay this happens on the UI thread.
     * For audio mode with composite: also starts the audio capture thread.
     */
    public final void beginRecording() {
        // With the overlay on, this method only posts OverlayShowRunnable; notifyRecordingStarted
        // is called directly only in the other branch.
        if (overlayEnabled) {
            Runnable overlayShow = new OverlayShowRunnable(this);
            activity.runOnUiThread(overlayShow);
        } else {
            // The encoder is started with hasOverlay false here.
            notifyRecordingStarted(OpenrecConfig.publish, false);
            // Audio mode with composite: start audio capture thread
            if (audioEnabled && compositeMode == 2) {
                // Audio capture runs here only for audio mode combined with compositeMode 2.
                OpenrecConfig.micRecording = true;
                startAudioThread();
            }
        }
    }

    /**
     * Applies the recording parameters and calls startRecordingNow.
     */
    public final void startRecordingWith(boolean publish, boolean overlay,
            int faceCamPos, boolean faceCamFlag, int commentPos) {
        // publish is a static in OpenrecConfig, so it applies to every recorder; the three
        // positions are indexes for toGravity.
        OpenrecConfig.publish = publish;
        this.overlayEnabled = overlay;
        this.faceCamGravity = faceCamPos;
        this.faceCamEnabled = faceCamFlag;
        this.commentGravity = commentPos;
        startRecordingNow();
    }

    public final void stopRecording() {
        // Signal audio thread to stop
        if (this.audioState != null) {
            this.audioState.recording = false;
        }
        // Stop the encoder
        EncoderStopCallback cb = new EncoderStopCallback(this);
        // encoder.stop receives a callback bound to this recorder.
        encoder.stop(cb);
        // Composite mode: stop on the UI thread as well
        if (compositeMode == 2) {
            CompositeStopRunnable stopRunnable = new CompositeStopRunnable(this);
            this.activity.runOnUiThread(stopRunnable);
        }
        // Tell the OpenRec UI to stop recording
        invokeStatic("jp.co.dalrizo.openrec.OpenrecUi", "stopRec",
                new Class[]{Activity.class},
                new Object[]{activity});
    }

    /**
     * Notifies Unity/native of the recording start and starts the encoder.
     *
     * @param hasAudio     not used
     * @param hasOverlay   passed to the encoder
     */
    private void notifyRecordingStarted(boolean hasAudio, boolean hasOverlay) {
        // Unity gets RecxRecordingStarted through sendRecordingState and other platforms go
        // through NativeInterface; in both cases the encoder starts after the notice.
        if (OpenrecConfig.platform == 3) sendRecordingState(true);
        else NativeInterface.recxRecordingStarted();
        encoder.start(hasOverlay);
    }

    // Maps a position index to a Gravity value
    public static int toGravity(int pos) {
        int gravity;
        // Index 0 and any unknown index fall to LEFT | TOP. Example: 5 gives BOTTOM |
        // CENTER_HORIZONTAL, which showFaceCamera places centered near the bottom edge.
        switch (pos) {
            case 1:     gravity = Gravity.TOP | Gravity.RIGHT;                   break;
            case 2:     gravity = Gravity.BOTTOM | Gravity.LEFT;                 break;
            case 3:     gravity = Gravity.BOTTOM | Gravity.RIGHT;                break;
            case 4:     gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;       break;
            case 5:     gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;    break;
            case 6:     gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;        break;
            case 7:     gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;       break;
            default:    gravity = Gravity.LEFT | Gravity.TOP;                    break;
        }
        return gravity;
    }

    /**
     * Shows the openrec playing/progress view.
     */
    public final void showPlayingView() {
        // The dismiss listener slot is filled with null, so the view opens without a dismiss
        // callback.
        Class[] params = new Class[]{Activity.class, Bundle.class, DialogInterface.OnDismissListener.class};
        Bundle bundle = new Bundle();
        bundle.putInt("language", this.language);
        invokeStatic("jp.co.dalrizo.openrec.OpenrecUi", "showPlayingRecView", params, new Object[]{this.activity, bundle, null});
    }

    public final void setMetaTags(String tags) { this.metaTags = tags; }

    /**
     * Dumps logcat to a file on the sdcard.
     */
    public static void dumpLogcat() {
        // Runs logcat -d -v time, which dumps the current buffer with timestamps and exits, and
        // copies its output line by line to a new file on external storage.
        Process proc = null;
        try {
            ArrayList<String> cmdList = new ArrayList<>();
            cmdList.add("logcat");
            cmdList.add("-d");
            cmdList.add("-v");
            cmdList.add("time");
            proc = Runtime.getRuntime().exec(cmdList.toArray(new String[cmdList.size()]));
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()), 0x400);

            // Extract to /sdcard/openrec/logs/log_<time>.txt
            File sdCard = Environment.getExternalStorageDirectory();
            File logDir = new File(sdCard.getAbsolutePath() + "/openrec/logs/");
            logDir.mkdir();

            // The file name uses the Asia/Tokyo zone, not the device zone; Time.month is
            // zero-based, hence the + 1, and the parts are not zero-padded.
            Time timeSpec = new Time("Asia/Tokyo");
            timeSpec.setToNow();
            String logFileName = "log_" + timeSpec.year + "_"
                + (timeSpec.month + 1) + "_" + timeSpec.monthDay + "_"
                + timeSpec.hour + "_" + timeSpec.minute + "_"
                + timeSpec.second + ".txt";
            File logFile = new File(logDir, logFileName);
            FileOutputStream fos = new FileOutputStream(logFile);
            try {
                // Closing bw in the inner finally also closes the writer chain and fos; the later
                // fos.close is a second close whose error is ignored.
                OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8");
                BufferedWriter bw = new BufferedWriter(writer);
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        bw.write(line);
                        bw.newLine();
                    }
                } finally {
                    bw.close();
                }
            } catch (IOException e) {
                // Write errors are printed here; an IOException from exec or from opening the file
                // reaches the outer catch and is dropped without output.
                e.printStackTrace();
            } finally {
                try { fos.close(); } catch (IOException e) { }
            }
        } catch (IOException e) {
        } finally {
            // Also closes the process's streams, the one the reader reads among them.
            if (proc != null) { proc.destroy(); }
        }
    }

    // Native Library Detection
    private boolean loadNativeLibrary(String path) {
        // True only when the file exists and the first attempt loads it; a missing file gives
        // false without touching the remembered state.
        boolean result = true;
        if (new File(path).exists()) {
            // After one attempt, any existing path returns the remembered result, even a different
            // path from the one first tried.
            if (nativeLoadAttempted) return nativeLoaded;
            nativeLoadAttempted = true;
            try {
                System.load(path);
                nativeLoaded = true;
                return result;
            } catch (UnsatisfiedLinkError e) {
                nativeLoaded = false;
            }
        }
        return false;
    }

    // Upload Listener
    public final void setUploadListener(VideoUploadProgressListener l) {
        this.uploadListener = l;
    }

    /**
     * Each upload notice goes to the Java listener first, if one is set, then to exactly one
     * bridge: NativeInterface when platform is not 3, Unity otherwise.
     */
    public final void notifyVideoWillUpload(String videoId, VideoType type) {
        if (uploadListener != null) {
            uploadListener.onVideoWillUpload(videoId, type);
        }
        if (OpenrecConfig.platform != 3) {
            NativeInterface.videoWillUpload(videoId, type.getIntValue());
            return;
        }
        if (OpenrecConfig.platform != 3) return;
        try {
            if (unitySendMessage != null) {
                // The message is id and type joined by a semicolon, e.g. abc;1.
                String msg = String.format("%s;%s", videoId, String.valueOf(type.getIntValue()));
                unitySendMessage.invoke(unityClass, "RecordController", "videoWillUpload", msg);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public final void notifyUploadProgress(String videoId, VideoType type, float progress) {
        if (uploadListener != null) {
            uploadListener.onVideoUploadProgressed(videoId, type, progress);
        }
        if (OpenrecConfig.platform != 3) {
            NativeInterface.videoUploadProgressed(videoId, type.getIntValue(), progress);
            return;
        }
        if (OpenrecConfig.platform != 3) return;
        try {
            if (unitySendMessage != null) {
                // Example: id abc, type 1 and progress 0.5 give abc;1;0.5 through Float.toString.
                String msg = String.format("%s;%s;%s", videoId,
                    String.valueOf(type.getIntValue()), Float.toString(progress));
                unitySendMessage.invoke(unityClass, "RecordController", "videoUploadProgressed", msg);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public final void notifyUploadFinished(String videoId, VideoType type, boolean success) {
        if (uploadListener != null) {
            uploadListener.onVideoFinishedUploading(videoId, type, success);
        }
        if (OpenrecConfig.platform != 3) {
            NativeInterface.videoFinishedUploading(videoId, type.getIntValue(), success);
            return;
        }
        if (OpenrecConfig.platform != 3) return;
        try {
            if (unitySendMessage != null) {
                // success is sent as 1 or 0, e.g. abc;1;0 for a failed upload.
                String msg = String.format("%s;%s;%s", videoId,
                    String.valueOf(type.getIntValue()), String.valueOf(success ? 1 : 0));
                unitySendMessage.invoke(unityClass, "RecordController", "videoFinishedUploading", msg);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    // Recording Path
    public final String getRecordPath() {
        // Builds the export path from the stored start time and overwrites openrec_record_path
        // with it.
        SharedPreferences pref = activity.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        pref.getString("openrec_record_path", null);

        File storage = Environment.getExternalStorageDirectory();
        String dirPath = storage + "/openrec/" + activity.getPackageName().hashCode();
        File dir = new File(dirPath);
        if (!dir.exists()) dir.mkdirs();

        String startTime = activity.getSharedPreferences("db_openrec", Context.MODE_PRIVATE)
            .getString("openrec_record_start_time", null);

        // Example: a start time value T gives <storage>/openrec/<hash>/T_export.mp4, the name
        // whose _export.mp4 suffix startRecordingNow later swaps for its face camera files.
        String newPath = dir + File.separator + startTime + "_export.mp4";
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("openrec_record_path", newPath);
        editor.commit();
        return newPath;
    }
    /**
     * Requires showFaceCamera to have created faceCamera; otherwise this throws
     * NullPointerException.
     */
    public final int getFaceCamState() {
        return faceCamera.getOrientation();
    }

    // --- JSON Helpers ---
    private static String getJsonString(JSONObject obj, String key) {
        // Missing keys give null instead of an exception, and matchesFilter treats that null as a
        // wildcard.
        try {
            return obj.getString(key);
        } catch (Exception e) { return null; }
    }

    /**
     * Missing or non-numeric values give defaultVal because the parse exception is caught; a value
     * of * fails to parse and also gives defaultVal.
     */
    private static int getJsonInt(JSONObject obj, String key, int defaultVal) {
        try {
            String s = obj.getString(key);
            if (s != "*") return Integer.valueOf(s);
        } catch (Exception e) { }
        return defaultVal;
    }

    /**
     * A null or * filter matches anything; otherwise exact, case-sensitive equality is required.
     */
    private static boolean matchesFilter(String value, String filter) {
        return filter == null || filter.equals("*") || value.equals(filter);
    }

    // --- White/Black List ---
    public static ArrayList loadDeviceList(Activity activity, String listName) throws JSONException {
        // Orientation is read at call time, so the same list can give different matches after a
        // rotation.
        boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        String orientation = isLandscape ? "landscape" : "portrait";

        // If the phone info file is absent, OpenrecUi.copyPhoneInfosToSdcard is asked to create it
        // at that path; a failure there is only printed.
        String path = Openrec.getPhoneInfoPath();
        File f = new File(path);
        if (!f.exists()) {
            Class cls = loadClass("jp.co.dalrizo.openrec.OpenrecUi");
            Method m = null;
            if (cls != null) {
                m = findMethod(cls, "copyPhoneInfosToSdcard", new Class[]{Context.class, String.class});
            }
            if (m != null) {
                try {
                    m.invoke(cls, activity, path);
                } catch (Exception e) { e.printStackTrace(); }
            }
        }

        ArrayList<JSONObject> list = new ArrayList<>();
        String fileContent = FileUtil.readText(path, "utf-8");
        JSONObject root = new JSONObject(fileContent);
        // getJSONArray throws JSONException when listName is absent, and the exception reaches the
        // caller.
        JSONArray listArray = root.getJSONArray(listName);

        for (int i = 0; i < listArray.length(); i++) {
            JSONObject item = listArray.getJSONObject(i);
            // An entry matches when each of brand, device, model and orientation is absent, * or
            // equal to this device's value.
            if (matchesFilter(Build.BRAND, getJsonString(item, "brand"))
                    && matchesFilter(Build.DEVICE, getJsonString(item, "device"))
                    && matchesFilter(Build.MODEL, getJsonString(item, "model"))
                    && matchesFilter(orientation, getJsonString(item, "orientation"))) {

                // Defaults of -999 and 999 leave missing bounds open. Example: min version 21 with
                // no max version matches SDK 21 and above.
                int minVer = getJsonInt(item, "min version", -999);
                int maxVer = getJsonInt(item, "max version", 999);
                if (Build.VERSION.SDK_INT >= minVer && Build.VERSION.SDK_INT <= maxVer) {

                    boolean engineOk = true;
                    // Only the first present of less, more and equal is checked, in that order; an
                    // engine block whose name matches but has none of them keeps the entry.
                    if (item.has("game engine")) {
                        JSONObject engine = item.getJSONObject("game engine");
                        if (engine != null) {
                            String name = getJsonString(engine, "name");
                            engineOk = matchesFilter(OpenrecConfig.gameEngineName, name);
                            if (engineOk) {
                                String less = getJsonString(engine, "less");
                                String more = getJsonString(engine, "more");
                                String equal = getJsonString(engine, "equal");
                                if (less != null) {
                                    // Example: less 2018.3 keeps the entry for engine version
                                    // 2017.4 and drops it for 2018.3 itself.
                                    engineOk = OpenrecConfig.gameEngineVersion < Float.valueOf(less);
                                } else if (more != null) {
                                    engineOk = OpenrecConfig.gameEngineVersion > Float.valueOf(more);
                                } else if (equal != null) {
                                    engineOk = OpenrecConfig.gameEngineVersion == Float.valueOf(equal);
                                }
                            }
                        }
                    }

                    if (engineOk) list.add(item);
                }
            }
        }
        return list;
    }

    public final void setCompositeMode(int mode) {
        this.compositeMode = mode;
    }

    public final void setFaceCamScale(float scale) {
        // The accepted range is 0 to 2 inclusive, so 2.5 or -1 become 1.0; NaN fails both
        // comparisons and is stored as given.
        if (scale < 0.0f || scale > 2.0f) {
            this.faceCamScale = 1.0f;
        } else {
            this.faceCamScale = scale;
        }
    }

    public final float getFaceCamScale() {
        return this.faceCamScale;
    }

    public final void setMicGain(float gain) {
        // Same rule as setFaceCamScale: 3.0 becomes 1.0 while 0.0 is kept.
        if (gain < 0.0f || gain > 2.0f) {
            this.micGain = 1.0f;
        } else {
            this.micGain = gain;
        }
    }

    public final float getMicGain() {
        return this.micGain;
    }

    public final void setLanguage(int language) {
        this.language = language;
    }

    /**
     * Sets the game engine name and version for compatibility checks.
     */
    public static void setGameEngine(String engineName, String engineVersion) {
        OpenrecConfig.gameEngineName = engineName;
        float version = 1.0f;
        // Only the first two dot-separated parts are kept. Example: 2019.4.1 gives 2019.4 and 5
        // gives 5.0; a non-numeric first part makes Float.valueOf throw NumberFormatException to
        // the caller.
        String[] parts = engineVersion.split("\\.", 0);
        if (parts.length == 1) {
            version = Float.valueOf(parts[0]);
        } else if (parts.length > 1) {
            version = Float.valueOf(parts[0] + "." + parts[1]);
        }
        // Stored in OpenrecConfig, where loadDeviceList compares it against the game engine
        // bounds.
        OpenrecConfig.gameEngineVersion = version;
    }

    // --- Inner Classes ---
    /**
     * Downloads the device white/black list and, on success, stores the date
     * of the download.
     */
    final class VersionCheckTask extends AsyncTask {
        /**
         * Today's yyyy-MM-dd string from the constructor, written only after a successful
         * download.
         */
        private String date;
        private PrefsHolder prefs;

        @Override
        protected final Object doInBackground(Object[] params) {
            // execute passes the String[] built in the constructor as the params array: [0] the
            // URL, [1] the destination path.
            String[] args = (String[]) params;
            return download(args[0], args[1]);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread with download's Boolean; a failed download leaves the stored
            // date alone, so the next construction tries again.
            Boolean success = (Boolean) result;
            super.onPostExecute(success);
            if (success) {
                SharedPreferences.Editor editor = prefs.preferences.edit();
                editor.putString("upload_version_date", date);
                editor.commit();
            }
        }

        public VersionCheckTask(PrefsHolder prefs, String date) {
            this.date = date;
            this.prefs = prefs;
        }

        /**
         * Streams the response into path in 1024-byte chunks; any exception, including the one
         * getInputStream throws for an HTTP error status, gives false.
         */
        private boolean download(String url, String path) {
            InputStream in = null;
            FileOutputStream out = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.connect();
                in = connection.getInputStream();
                // FileOutputStream replaces any existing file at path, so an earlier list is
                // overwritten as soon as the response starts.
                out = new FileOutputStream(path);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if (in != null) in.close();
                    if (out != null) out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
