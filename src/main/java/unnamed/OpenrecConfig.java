package unnamed;

/**
 * The recorder's settings, shared by the recorder and the SDK's classes. The host may set any of
 * them directly.
 */
public final class OpenrecConfig {

    /** 3 when Unity's UnitySendMessage is there, 2 when UnityPlayer is missing. */
    public static int platform = 0;

    public static String s3AccessKey = null;
    public static String s3SecretKey = null;

    /** The device list's URL without the SDK version and ".json". */
    public static String deviceListUrl = null;

    public static String devKey = "";
    public static String privateDevKey = "";

    public static boolean publish = false;

    /** True while the microphone feeds the one-stream recording. */
    public static boolean micRecording = false;

    /** The recording's sound rate in Hz (the game's sound and the microphone), unless useStandardSampleRate asks for 44100. */
    public static int sampleRate = 48000;
    public static boolean useStandardSampleRate = false;

    public static String gameEngineName = "";
    public static float gameEngineVersion = 1.0f;

    private OpenrecConfig() {
    }
}
