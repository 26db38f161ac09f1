/*
 * Drives a recording from the recorder, through the post screen, to a YouTube upload on a
 * Robolectric device. Host fakes stand in place of YouTube and the SDK server. The tests check
 * what reaches YouTube, the upload-status notice sent to the server, the upload-targets database
 * row and the messages sent to Unity. The fakes and singletons are static and outlive a test, so
 * start resets them and stop clears the failure switches. postToYoutube runs the whole user path
 * and waits until the notice is sent and the row has settled before any assertion reads them.
 */
package jp.co.dalrizo.openrec.ui;

import android.content.Intent;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.database.UploadTargetsData;
import jp.co.dalrizo.openrec.entity.NicoAuthData;
import jp.co.dalrizo.openrec.service.YoutubeUploadService;
import jp.co.dalrizo.openrec.util.PreferencesUtils;
import jp.jalbevia.common.android.activity.GameActivity;
import jp.soldatra.kaminote.host.Device;
import jp.soldatra.kaminote.host.Loopback;
import jp.soldatra.kaminote.host.SdkServer;
import jp.soldatra.kaminote.host.YouTubeApi;
import unnamed.OpenrecRecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PostVideoYoutubeTest {

    /**
     * Server endpoint for the upload-status notice; tests read its recorded calls and make it fail
     * by adding this path to SdkServer.failing.
     */
    private static final String TPY = "mobile_api/notify_upload_status_tpy";
    private final Device device = new Device();
    private GameActivity activity;
    /**
     * Bytes of the recorded file, kept so the first test can compare them with the bytes YouTube
     * received.
     */
    private byte[] game;

    /** A recording through the recorder, posted with YouTube picked on the post screen and a title typed. */
    private List<String> postToYoutube() throws Exception {
        // The third element points the recorder at the loopback server, whose received calls the
        // tests read back through SdkServer.
        OpenrecRecorder recorder = new OpenrecRecorder(activity, new String[] {"KEY", "SECRET", Loopback.base()});
        game = Recordings.shortOne(device, recorder);
        // This title comes back later as the second YouTube tag, after a fixed first tag.
        recorder.setTitle("boss fight");
        recorder.showPostVideoView();
        // Gives the post screen time to open before device.top() is cast to PostVideoActivity.
        device.run(300);
        PostVideoActivity post = (PostVideoActivity) device.top();
        post.findViewById(R.id.post_video_youtube_button).performClick(); // the account chooser, then the consent screen
        // Waits up to 15 s for the upload button to become enabled, which here follows the account
        // and consent steps.
        device.until(() -> post.findViewById(R.id.post_video_upload).isEnabled(), 15000);
        ((EditText) post.findViewById(R.id.post_video_title)).setText("Boss <down>");
        post.findViewById(R.id.post_video_upload).performClick();
        // Waits for the first notice to reach the server; the calls below read index 0.
        device.until(() -> !SdkServer.calls(TPY).isEmpty(), 15000);
        // The service either deletes the row or writes a non-zero notice result, so waiting for
        // either state keeps the assertions from racing its database write.
        device.until(() -> { // the row stays only with the notice's failure written
            // The notice's movie_id is the key of the row in the upload-targets table.
            UploadTargetsData row = DbManager.getInstance(activity).getSelectedData(Integer.parseInt(SdkServer.calls(TPY).get(0).fields.get("movie_id")));
            return row == null || row.notify_upload_tpy_api_result != 0;
        }, 15000);
        // Copies the shared static list so the filter below leaves UnityPlayer.messages as it is.
        List<String> heard = new ArrayList<>(UnityPlayer.messages);
        // Keeps only messages whose arguments start with an id and then 2, followed by ; or ). For
        // example, videoWillUpload(12;2) and videoFinishedUploading(12;2;1) pass.
        heard.removeIf(m -> !m.matches(".*\\(\\d+;2[;)].*"));
        return heard;
    }


    @Before
    public void start() {
        // Drops the preference and database singletons so this test builds them on its own app
        // data.
        ReflectionHelpers.setStaticField(PreferencesUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(DbManager.class, "sDbManager", null);
        OpenrecRecorder.enabled = true;
        activity = device.launch(GameActivity.class, new Intent(Intent.ACTION_MAIN));
        PreferencesUtils.setAgreementOpenrec(activity, true);
        // Gives the YouTube button's account chooser a Google account to pick.
        Device.addGoogleAccount("player@example.com");
        SdkServer.calls.clear();
        UnityPlayer.messages.clear();
        YouTubeApi.videos.clear();
    }

    @After
    public void stop() {
        // The failure switches are reset here and not in start, so a test can set them before
        // postToYoutube and keep them until it ends.
        YouTubeApi.refuse = false;
        SdkServer.failing.clear();
        device.close();
    }

    @Test
    public void thePostedVideoGoesToYouTubeAndTheServerIsTold() throws Exception {
        SdkServer.failing.add(TPY); // the notice goes unanswered, so the row stays for the retry
        List<String> heard = postToYoutube();

        // start cleared the fake's map, so its first value is this test's one upload.
        YouTubeApi.Video video = YouTubeApi.videos.values().iterator().next();
        JSONObject snippet = video.resource.getJSONObject("snippet");
        // The typed title reaches YouTube with its angle brackets HTML-escaped.
        assertEquals("Boss &lt;down&gt;", snippet.getString("title"));
        // Tags: a fixed first tag, then the recorder title set in postToYoutube.
        assertEquals("[\"ゲーム\",\"boss fight\"]", snippet.getJSONArray("tags").toString());
        assertEquals("public", video.resource.getJSONObject("status").getString("privacyStatus"));
        // The uploaded bytes equal the recorded file.
        assertArrayEquals(game, video.bytes());
        assertTrue(video.authorization.startsWith("Bearer ya29."));

        Map<String, String> notice = SdkServer.calls(TPY).get(0).fields;
        String id = notice.get("movie_id");
        // The notice carries the YouTube video id and a youtube_status of 2.
        assertEquals(List.of(video.id, "2"), List.of(notice.get("youtube_id"), notice.get("youtube_status")));
        UploadTargetsData row = DbManager.getInstance(activity).getSelectedData(Integer.parseInt(id));
        // Because the notice failed, the row stays with upload result 1 and a notify result of 2.
        // That notify result is the non-zero value the second wait looked for.
        assertEquals(List.of(video.id, 1, 2), List.of(row.youtube_video_id, row.youtube_upload_result, row.notify_upload_tpy_api_result));
        // After the filter, the will-upload, finished (result 1) and progress 1.0 messages arrive
        // in this order.
        assertEquals(List.of("RecordController.videoWillUpload(" + id + ";2)", "RecordController.videoFinishedUploading(" + id + ";2;1)",
                "RecordController.videoUploadProgressed(" + id + ";2;1.0)"), heard);
    }

    @Test
    public void aRefusedUploadIsReportedAsFailed() throws Exception {
        YouTubeApi.refuse = true;
        List<String> heard = postToYoutube();

        Map<String, String> notice = SdkServer.calls(TPY).get(0).fields;
        String id = notice.get("movie_id");
        // A refused upload's notice holds only movie_id and youtube_status 3, with no youtube_id.
        assertEquals(Map.of("movie_id", id, "youtube_status", "3"), notice);
        assertEquals("RecordController.videoFinishedUploading(" + id + ";2;0)", heard.get(heard.size() - 1));
        assertTrue(YouTubeApi.videos.isEmpty());
        // This time the notice is answered, and the row is removed.
        assertEquals(null, DbManager.getInstance(activity).getSelectedData(Integer.parseInt(id)));
    }

    @Test
    public void aFailedUploadWithNiconicoPickedTellsTheServerBothFailed() throws Exception {
        // as the post starts it with Niconico picked too, whose upload would follow YouTube's
        YouTubeApi.refuse = true;
        // Inserts the row that the service looks up by movie id 7, as the post screen would.
        UploadTargetsData row = new UploadTargetsData();
        row.movie_id = 7;
        DbManager.getInstance(activity).insertUploadTargets(row);
        File video = new File(activity.getCacheDir(), "7_video.mp4");
        Files.write(video.toPath(), new byte[] {1, 2, 3});
        // Called directly, the service runs without the post screen. The expected notice reports
        // status 3 for both YouTube and Niconico.
        YoutubeUploadService.upload(activity, "player@example.com", "boss", "", true, 7, false, "", new String[] {"boss fight"}, 0, video.getPath(), new NicoAuthData());
        device.until(() -> !SdkServer.calls(TPY).isEmpty(), 15000);
        assertEquals(Map.of("movie_id", "7", "youtube_status", "3", "nico_status", "3"), SdkServer.calls(TPY).get(0).fields);
    }
}
