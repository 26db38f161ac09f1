/*
 * Tests posting to Niconico from the post screen against fake servers whose state is static. Setup
 * makes a short recording, marks both agreements as given, and resets the fake Niconico state, the
 * server-call log and the game's messages. postAs fills the comment, waits for the Niconico
 * toggle, and links an account by loading the loopback login page in the auth web view. It then
 * waits for a token and an enabled upload button, and uploads. One test follows a premium
 * account's post to Niconico, the server's status notice and the game's messages; the other checks
 * that a plain account is refused and unlinked.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.DialogFragment;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.util.PreferencesUtils;
import jp.jalbevia.common.android.activity.GameActivity;
import jp.soldatra.kaminote.host.Device;
import jp.soldatra.kaminote.host.Loopback;
import jp.soldatra.kaminote.host.NiconicoApi;
import jp.soldatra.kaminote.host.SdkServer;
import jp.soldatra.kaminote.host.WebEngine;
import unnamed.OpenrecRecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PostVideoNiconicoTest {

    private final Device device = new Device();
    private OpenrecRecorder recorder;
    private byte[] game;

    /** A recording through the recorder; the player agreed to both terms before. */
    @Before
    public void record() throws Exception {
        ReflectionHelpers.setStaticField(PreferencesUtils.class, "instance", null);
        // Nulls the database singleton so upload rows from an earlier test are not seen.
        ReflectionHelpers.setStaticField(DbManager.class, "sDbManager", null);
        // enabled is static, so it is set again before each test.
        OpenrecRecorder.enabled = true;
        GameActivity activity = device.launch(GameActivity.class, new Intent(Intent.ACTION_MAIN));
        recorder = new OpenrecRecorder(activity, new String[] {"KEY", "SECRET", Loopback.base()});
        recorder.setNicoKeys(new String[] {"nico-post", "nico-secret", "kaminote://nico"});
        game = Recordings.shortOne(device, recorder);
        PreferencesUtils.setAgreementOpenrec(activity, true);
        PreferencesUtils.setAgreementNico(activity, true);
        NiconicoApi.allowed.remove("nico-post");
        NiconicoApi.accounts.put("aki", true); // a paid membership: set by test code only
        NiconicoApi.videos.clear();
        SdkServer.calls.clear();
        UnityPlayer.messages.clear();
    }

    @After
    public void stop() {
        device.close();
    }

    /** Links Niconico from the post screen as that account, then posts the recording. */
    private PostVideoActivity postAs(String account) {
        recorder.setTitle("boss fight");
        recorder.showPostVideoView();
        device.run(300);
        PostVideoActivity post = (PostVideoActivity) device.top();
        ((EditText) post.findViewById(R.id.post_video_comment)).setText("first try");
        CompoundButton nico = post.findViewById(R.id.post_video_niconico_button);
        device.until(nico::isEnabled, 15000); // once the screen knows what is linked
        nico.performClick();
        device.until(() -> device.top() instanceof AuthWebViewActivity, 15000);
        // Loading the allow page with this client id, the URL-encoded redirect and the given
        // account in the auth view finishes the link as that account.
        WebEngine.navigate(device.top().getWindow().getDecorView(), Loopback.base()
                + "nico/login/allow?client_id=nico-post&redirect_uri=kaminote%3A%2F%2Fnico&account=" + account);
        // Upload is tapped only once a token is stored and the button is enabled; until returns
        // after 15 s even if neither happened.
        device.until(() -> PreferencesUtils.isEnableNicoToken(post) && post.findViewById(R.id.post_video_upload).isEnabled(), 15000);
        assertTrue(nico.isChecked());
        post.findViewById(R.id.post_video_upload).performClick();
        return post;
    }


    @Test
    public void aPremiumAccountsPostReachesNiconicoAndTheServerAndTheGameHearIt() {
        postAs("aki");
        // the row goes once the server has the status
        device.until(() -> UnityPlayer.messages.stream().anyMatch(m -> m.contains("FinishedUploading") && m.contains(";3;"))
                && DbManager.getInstance(device.app()).getUploadTargetsDataList().isEmpty(), 15000);

        // The title doubles as the tags, and the description holds the comment twice joined by
        // "<br>".
        NiconicoApi.Video video = NiconicoApi.videos.get(0);
        assertEquals(List.of("aki", "boss fight", "boss fight", "first try<br>first try", "game"), List.of(video.account,
                video.fields.get("video.title"), video.fields.get("video.tags"), video.fields.get("video.description"), video.fields.get("video.category")));
        // The file sent to Niconico must be the recording's bytes unchanged.
        assertArrayEquals(game, video.files.get("video.file"));
        byte[] thumbnail = video.files.get("thumbnail.file");
        assertEquals(List.of((byte) 0xff, (byte) 0xd8), List.of(thumbnail[0], thumbnail[1])); // a JPEG

        // The first status notice supplies the movie id used to filter the game's messages below.
        SdkServer.Call status = SdkServer.calls("mobile_api/notify_upload_status_tpy").get(0);
        String id = status.fields.get("movie_id");
        assertEquals("2", status.fields.get("nico_status"));
        List<String> heard = new ArrayList<>(UnityPlayer.messages);
        // Keeps only messages whose arguments begin with this movie id followed by ";3".
        heard.removeIf(m -> !m.contains("(" + id + ";3"));
        String prefix = "RecordController.video";
        assertEquals(prefix + "WillUpload(" + id + ";3)", heard.get(0));
        // FinishedUploading is second to last here, so one more message for this movie follows it.
        // Everything between WillUpload and it must be progress values that never drop, ending at
        // exactly 1.0.
        assertEquals(prefix + "FinishedUploading(" + id + ";3;1)", heard.get(heard.size() - 2));
        float before = 0;
        for (String progress : heard.subList(1, heard.size() - 2)) {
            // The value is the text after the last ";" with ")" removed; for example
            // "...(42;3;0.5)" gives 0.5.
            float now = Float.parseFloat(progress.replaceAll(".*;", "").replace(")", ""));
            assertTrue(progress, progress.startsWith(prefix + "UploadProgressed(" + id + ";3;") && now >= before);
            before = now;
        }
        assertEquals(1.0f, before, 0);
    }

    @Test
    public void aPlainAccountGetsTheAlertAndLosesItsToken() {
        PostVideoActivity post = postAs("player");
        // Waits up to 15 s for the screen to show its alert after the plain account's upload.
        device.until(() -> post.getFragmentManager().findFragmentByTag("alert_dialog") != null, 15000);

        DialogFragment alert = (DialogFragment) post.getFragmentManager().findFragmentByTag("alert_dialog");
        assertEquals(post.getString(R.string.openrec_post_video_attention_nico_general),
                ((TextView) alert.getDialog().findViewById(R.id.alert_dialog_message)).getText().toString());
        // The token is cleared and the toggle unchecked. No movie info reached the server, so
        // nothing was posted.
        assertFalse(PreferencesUtils.isEnableNicoToken(post));
        assertFalse(((CompoundButton) post.findViewById(R.id.post_video_niconico_button)).isChecked());
        assertTrue(SdkServer.calls("mobile_api/add_movie_info_v5").isEmpty());
    }
}
