/*
 * Checks OpenrecRecorder inside a launched GameActivity: how it fetches and keeps the device list
 * from the loopback server, how it turns that list and the game engine into a support level, where
 * SDK events are sent, and its log dump. The published list is deleted before and after each test
 * so that one test's list can't feed the next. UnityPlayer messages and the recorded native calls
 * are cleared after launch, because launching may add some.
 */
package unnamed;

import android.content.Intent;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalrizo.openrec.ShadowNativeInterface;
import jp.co.dalrizo.openrec.VideoType;
import jp.co.dalrizo.openrec.VideoUploadProgressListener;
import jp.co.dalrizo.openrec.util.CoreUtils;
import jp.jalbevia.common.android.activity.GameActivity;
import jp.soldatra.kaminote.host.Device;
import jp.soldatra.kaminote.host.DeviceListServer;
import jp.soldatra.kaminote.host.Loopback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OpenrecRecorderTest {

    private final Device device = new Device();
    /**
     * Writing this file publishes a list on the loopback server; deleting it leaves nothing to
     * fetch.
     */
    private final File published = new File(DeviceListServer.FOLDER, "white_black_list_android_2.11.json");
    private GameActivity activity;

    @Before
    public void start() {
        published.delete();
        activity = device.launch(GameActivity.class, new Intent(Intent.ACTION_MAIN));
        UnityPlayer.messages.clear();
        ShadowNativeInterface.calls.clear();
    }

    @After
    public void stop() {
        published.delete();
        device.close();
    }

    private OpenrecRecorder recorder() {
        // Only a recorder built with the loopback base as third argument fetches the list, as the
        // first test relies on.
        return new OpenrecRecorder(activity, new String[] {"key", "secret", Loopback.base()});
    }

    private static void write(File file, String json) throws Exception {
        file.getParentFile().mkdirs();
        // JSON is written with single quotes for readability and turned into double quotes here.
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void deviceListIsFetchedOnceADayAndAgainAfterAFailure() throws Exception {
        // The request counter is static and never reset, so each count is read relative to its
        // value at the start.
        int before = DeviceListServer.requests.get();
        File local = new File(recorder().getWhiteBlackListPath());
        // Nothing is published yet: one request is made, it fails, and no local copy is written.
        device.run(300);
        assertEquals(before + 1, DeviceListServer.requests.get());
        assertFalse(local.exists());

        write(published, "{'specific list':[],'black list':[],'white list':[{'brand':'x'}]}");
        // A new recorder asks again, since the last fetch failed; the copy it stores matches the
        // published bytes exactly.
        recorder();
        device.run(300);
        assertEquals(before + 2, DeviceListServer.requests.get());
        assertEquals(read(published), read(local));

        // A third recorder makes no request, because the stored list counts as fresh.
        recorder();
        device.run(300);
        assertEquals(before + 2, DeviceListServer.requests.get());
    }

    private static String lists(String specific, String black, String white) {
        // Builds a list with the three arrays, taking each array's entries as the given text.
        return "{'specific list':[" + specific + "],'black list':[" + black + "],'white list':[" + white + "]}";
    }

    @Test
    public void supportLevelFollowsTheListsAndTheGameEngine() throws Exception {
        // Built with null arguments, it fetches nothing; each getDeviceSupportLevel call reads the
        // file again, so rewriting the file changes the next result.
        OpenrecRecorder recorder = new OpenrecRecorder(activity, null);
        File list = new File(recorder.getWhiteBlackListPath());
        // Here no GLES 3 library can be loaded, so only an "oldprocess" device gets past the probe.
        String oldProcess = "{'specific':'oldprocess'}";
        // With no "oldprocess" entry the probe fails, so the level is 0 even with a catch-all
        // white entry.
        write(list, lists("", "", "{}"));
        assertEquals(0, recorder.getDeviceSupportLevel());
        write(list, lists(oldProcess, "", ""));
        // With "oldprocess" and empty black and white lists, the level is 2.
        assertEquals(2, recorder.getDeviceSupportLevel());
        write(list, lists(oldProcess, "", "{'brand':'*','orientation':'*','min version':'16','max version':'*'}"));
        // A white entry for any brand and orientation from version 16 up lowers the level to 1.
        assertEquals(1, recorder.getDeviceSupportLevel());
        write(list, lists(oldProcess, "{}", "{}"));
        // An empty black entry wins over the white one and gives 0.
        assertEquals(0, recorder.getDeviceSupportLevel());
        write(list, lists(oldProcess, "", "{'model':'other'},{'max version':'20'}"));
        // Neither white entry applies to this device, so the level stays 2.
        assertEquals(2, recorder.getDeviceSupportLevel());

        // The engine is kept in a static, so it applies to all later calls.
        OpenrecRecorder.setGameEngine("Unity", "5.3.4");
        write(list, lists(oldProcess, "", "{'game engine':{'name':'Unity','less':'5.4'}}"));
        // 5.3.4 is less than 5.4, so this entry applies and the level is 1.
        assertEquals(1, recorder.getDeviceSupportLevel());
        write(list, lists(oldProcess, "", "{'game engine':{'name':'Unity','more':'5.3'}},{'game engine':{'name':'Cocos'}}"));
        assertEquals(2, recorder.getDeviceSupportLevel());

        // Without a list, the one that comes with the SDK is put there.
        list.delete();
        // Once the file is deleted, the SDK's own list is written back; its white list is empty,
        // and the level is 0.
        assertEquals(0, recorder.getDeviceSupportLevel());
        assertTrue(read(list).contains("\"white list\": []"));
    }

    @Test
    public void sdkEventsReachTheGameAndTheListener() {
        OpenrecRecorder recorder = new OpenrecRecorder(activity, null);
        List<String> heard = new ArrayList<>();
        recorder.setUploadListener(new VideoUploadProgressListener() {
            @Override public void onVideoWillUpload(String id, VideoType type) { heard.add(id + " will " + type); }
            @Override public void onVideoUploadProgressed(String id, VideoType type, float p) { heard.add(id + " " + type + " " + p); }
            @Override public void onVideoFinishedUploading(String id, VideoType type, boolean ok) { heard.add(id + " " + type + " " + ok); }
        });

        // Each SDK callback becomes a RecordController message. Video types come out as numbers
        // (1, 2, 3) and true as 1, while the listener gets the enum names.
        CoreUtils.uiShown();
        CoreUtils.uiHidden();
        CoreUtils.cameraSettingShown();
        CoreUtils.cameraSettingHidden("2");
        CoreUtils.onVideoWillUpload("v1", CoreUtils.VIDEO_TYPE_OPENREC);
        CoreUtils.onVideoUploadProgressed("v1", CoreUtils.VIDEO_TYPE_YOUTUBE, 0.5f);
        CoreUtils.onVideoFinishedUploading("v1", CoreUtils.VIDEO_TYPE_NICO, true);
        CoreUtils.startCaptureInternal();
        // stopRecording adds the stopped message after the started one from startCaptureInternal.
        recorder.stopRecording();
        // Runs any work posted to the main looper before the lists are compared.
        device.settle();
        assertEquals(List.of("RecordController.recxShown()", "RecordController.recxHidden()",
                "RecordController.recxFaceCameraSettingShown()", "RecordController.recxFaceCameraSettingHidden(2)",
                "RecordController.videoWillUpload(v1;1)", "RecordController.videoUploadProgressed(v1;2;0.5)",
                "RecordController.videoFinishedUploading(v1;3;1)", "RecordController.RecxRecordingStarted()",
                "RecordController.RecxRecordingStopped()"), UnityPlayer.messages);
        assertEquals(List.of("v1 will OPENREC", "v1 YOUTUBE 0.5", "v1 NICONICO true"), heard);

        // Off Unity the same events go to the game's native side.
        OpenrecConfig.platform = 2;
        CoreUtils.uiShown();
        CoreUtils.cameraSettingHidden("1");
        CoreUtils.onVideoWillUpload("v2", CoreUtils.VIDEO_TYPE_OPENREC);
        OpenrecConfig.platform = 3;
        // If NativeInterface is first loaded here, its static-initializer record is in the list;
        // removing it leaves only the calls under test.
        ShadowNativeInterface.calls.remove("<clinit>()");
        assertEquals(List.of("recxShown()", "recxFaceCameraSettingHidden(1)", "videoWillUpload(v2, 1)"), ShadowNativeInterface.calls);
        // In native mode only the will-upload event reaches the listener, so the list grows from 3
        // to 4.
        assertEquals(4, heard.size());
    }

    @Test
    public void logDumpHoldsWhatTheAppLogged() throws Exception {
        // The title is written to the log as meta info, and dumpLogcat copies the log into
        // openrec/logs. The test expects that folder to hold exactly one file afterwards.
        new OpenrecRecorder(activity, null).setTitle("boss fight");
        OpenrecRecorder.dumpLogcat();
        File[] logs = new File(Environment.getExternalStorageDirectory(), "openrec/logs").listFiles();
        assertEquals(1, logs.length);
        assertTrue(read(logs[0]).contains("meta info : boss fight"));
    }
}
