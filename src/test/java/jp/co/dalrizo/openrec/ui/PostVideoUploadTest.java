/*
 * Tests the upload from the post screen to the SDK server and S3, run against loopback servers
 * whose switches are static. Setup resets the singletons and S3Server.down, records a short game,
 * accepts the terms and clears the logs. stop() restores S3Server.down and SdkServer.failing so
 * one test's failure mode does not reach the next. post() sets the recorder's metadata, opens the
 * screen, enters a comment and taps upload, and uploadMessages waits for the finish message. The
 * tests check the sent fields, the stored objects and the messages. They also check that failed
 * uploads are kept in the database and resent when the network drops and returns, and that a movie
 * id is stored only once.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.database.UploadTargetsData;
import jp.co.dalrizo.openrec.util.PreferencesUtils;
import jp.jalbevia.common.android.activity.GameActivity;
import jp.soldatra.kaminote.host.Device;
import jp.soldatra.kaminote.host.Loopback;
import jp.soldatra.kaminote.host.S3Server;
import jp.soldatra.kaminote.host.SdkServer;
import unnamed.OpenrecRecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostVideoUploadTest {

    private final Device device = new Device();
    private GameActivity activity;
    private OpenrecRecorder recorder;
    private byte[] game;

    /** A recording through the recorder; the player agreed to the terms before. */
    @Before
    public void record() throws Exception {
        ReflectionHelpers.setStaticField(PreferencesUtils.class, "instance", null);
        // Nulls the database singleton so the upload rows counted below start empty.
        ReflectionHelpers.setStaticField(DbManager.class, "sDbManager", null);
        OpenrecRecorder.enabled = true;
        S3Server.down = false;
        activity = device.launch(GameActivity.class, new Intent(Intent.ACTION_MAIN));
        recorder = new OpenrecRecorder(activity, new String[] {"KEY", "SECRET", Loopback.base()});
        game = Recordings.shortOne(device, recorder);
        PreferencesUtils.setAgreementOpenrec(activity, true);
        SdkServer.calls.clear();
        UnityPlayer.messages.clear();
    }

    @After
    public void stop() {
        S3Server.down = false;
        SdkServer.failing.clear();
        device.close();
    }

    private PostVideoActivity post() {
        recorder.setTitle("boss fight");
        recorder.setLevel(12);
        recorder.setScore(98765);
        // putMetaData carries no numeric value, so the meta_data sent below holds only
        // displayValue.
        recorder.putMetaData("stage", "Stage 3");
        recorder.setMetaTags("boss");
        recorder.showPostVideoView();
        device.run(300);
        PostVideoActivity post = (PostVideoActivity) device.top();
        ((EditText) post.findViewById(R.id.post_video_comment)).setText("first try");
        post.findViewById(R.id.post_video_upload).performClick();
        return post;
    }

    /** The game's messages about the upload, once it has heard that it finished. */
    private List<String> uploadMessages() {
        // Waits up to 300 × 50 ms, 15 s, for the finish message, and returns whatever was heard
        // even if it never came.
        for (int i = 0; i < 300 && UnityPlayer.messages.stream().noneMatch(m -> m.contains("videoFinishedUploading")); i++) {
            device.run(50);
        }
        List<String> heard = new ArrayList<>(UnityPlayer.messages);
        heard.removeIf(m -> !m.contains("video"));
        return heard;
    }

    /**
     * Fields of the most recent call to path; throws if the path was never called.
     */
    private static Map<String, String> last(String path) {
        List<SdkServer.Call> calls = SdkServer.calls(path);
        return calls.get(calls.size() - 1).fields;
    }

    private static String md5(byte[] data) throws Exception {
        // Signum 1 keeps the digest positive, and %032x restores the leading zeros BigInteger
        // would drop.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    @Test
    public void thePostGoesToTheServerAndS3AndTheGameHearsItsProgress() throws Exception {
        PostVideoActivity post = post();
        List<String> heard = uploadMessages();

        Map<String, String> record = last("mobile_api/add_movie_info_v5");
        assertEquals(List.of("boss fight", "first try", "12", "98765", "{\"stage\":{\"displayValue\":\"Stage 3\"}}"),
                List.of(record.get("title"), record.get("introduction"), record.get("level"), record.get("score"), record.get("meta_data")));
        Map<String, String> notice = last("mobile_api/notify_upload_status_v5");
        String id = notice.get("movie_id");
        // All four status fields must be "1", reference_id the MD5 of the game bytes, and tags the
        // meta tags.
        assertEquals(List.of("1", "1", "1", "1", md5(game), "boss"), List.of(notice.get("ot_status"), notice.get("bt_status"),
                notice.get("st_status"), notice.get("gv_status"), notice.get("reference_id"), notice.get("tags")));
        for (String name : new String[] {"thubnail.png", "n_thubnail.png", "m_thubnail.png", "s_thubnail.png"}) {
            assertTrue(name, S3Server.objects.containsKey("kaminote-movies/movies/" + id + "/" + name));
        }
        assertArrayEquals(game, S3Server.objects.get("kaminote-movies/movies/" + id + "/game.mp4"));
        // A fully sent upload leaves no row behind in the database.
        assertTrue(DbManager.getInstance(activity).getUploadTargetsDataList().isEmpty());

        String prefix = "RecordController.video";
        assertEquals(prefix + "WillUpload(" + id + ";1)", heard.get(0));
        assertEquals(prefix + "FinishedUploading(" + id + ";1;1)", heard.get(heard.size() - 1));
        float before = 0;
        for (String progress : heard.subList(1, heard.size() - 1)) {
            float now = Float.parseFloat(progress.replaceAll(".*;", "").replace(")", ""));
            // Here progress must strictly rise, and FinishedUploading is the very last message.
            assertTrue(progress, progress.startsWith(prefix + "UploadProgressed(" + id + ";1;") && now > before);
            before = now;
        }
        assertEquals(1.0f, before, 0);

        // the post dialog: the movie's link to the clipboard, and to LINE
        View dialog = ((DialogFragment) post.getFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.post_video_copy_url).performClick();
        // The link ends in "m" plus the id in base 36; for example, id 1001 is 27 × 36 + 29,
        // giving "mrt".
        String link = Loopback.base() + "movie/m" + Integer.toString(Integer.parseInt(id), 36); // the server's identify_id
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(activity.getPackageManager()).installPackage(line);
        dialog.findViewById(R.id.post_video_send_line).performClick();
        device.settle();
        assertEquals(Uri.parse("line://msg/text/" + Uri.encode(link)), device.unhandled.get(device.unhandled.size() - 1).getData());
    }

    @Test
    public void aFailedPutIsKeptAndRetriedWhenTheNetworkComesBack() throws Exception {
        // With S3 down, the upload finishes with result 0 and the row stays in the database for a
        // retry.
        S3Server.down = true;
        post();
        List<String> heard = uploadMessages();
        // The id is the digits after the first "(" in the WillUpload message.
        String id = heard.get(0).replaceAll(".*\\((\\d+);.*", "$1");
        assertEquals("RecordController.videoFinishedUploading(" + id + ";1;0)", heard.get(heard.size() - 1));
        assertEquals(1, DbManager.getInstance(activity).getUploadTargetsDataList().size());
        assertFalse(S3Server.objects.containsKey("kaminote-movies/movies/" + id + "/game.mp4"));

        S3Server.down = false;
        // Turning the network off and back to wifi is what starts the retry of kept rows here.
        Device.network("off");
        device.settle();
        Device.network("wifi");
        // Waits up to 200 × 50 ms, 10 s, for the kept row to be sent and removed.
        for (int i = 0; i < 200 && !DbManager.getInstance(activity).getUploadTargetsDataList().isEmpty(); i++) {
            device.run(50);
        }
        assertArrayEquals(game, S3Server.objects.get("kaminote-movies/movies/" + id + "/game.mp4"));
        // The retry asks for an upload key for the same movie id.
        assertEquals(id, last("mobile_api/get_upload_key").get("movie_id"));
        assertEquals("1", last("mobile_api/notify_upload_status_v5").get("gv_status"));
    }

    @Test
    public void aNoticeTheServerFailsOnARetryIsSentAgainOnTheNext() throws Exception {
        S3Server.down = true;
        post();
        uploadMessages();
        S3Server.down = false;
        // The status notice now fails on the server, so after this retry the row must stay.
        SdkServer.failing.add("mobile_api/notify_upload_status_v5");
        Device.network("off");
        device.settle();
        Device.network("wifi");
        assertTrue(device.until(() -> !SdkServer.calls("mobile_api/notify_upload_status_v5").isEmpty(), 30000));
        device.run(500);
        assertEquals(1, DbManager.getInstance(activity).getUploadTargetsDataList().size());

        SdkServer.failing.clear();
        Device.network("off");
        device.settle();
        Device.network("wifi");
        assertTrue(device.until(() -> DbManager.getInstance(activity).getUploadTargetsDataList().isEmpty(), 30000));
        // Exactly two notices in all: the one that failed and the one sent on the next network
        // return.
        assertEquals(2, SdkServer.calls("mobile_api/notify_upload_status_v5").size());
        assertEquals("1", last("mobile_api/notify_upload_status_v5").get("gv_status"));
    }

    @Test
    public void aMovieIsStoredOnce() {
        UploadTargetsData data = new UploadTargetsData();
        data.movie_id = 1001;
        DbManager db = DbManager.getInstance(activity);
        // A second insert of the same movie_id returns false and adds no row.
        assertTrue(db.insertUploadTargets(data));
        assertFalse(db.insertUploadTargets(data));
        assertEquals(1, db.getUploadTargetsDataList().size());
    }
}
