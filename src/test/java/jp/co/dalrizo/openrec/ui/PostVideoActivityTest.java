/*
 * Robolectric tests drive the post-video screen and its editor from start to finish. Setup
 * launches the game activity, records through the recorder and has the device helper write a
 * 10-second movie. Each test then opens the post screen through open() and checks views, intent
 * extras and the messages the game receives. Editor tests reach the editor by tapping the
 * thumbnail. They move range-slider handles by sending touch events at handle rectangles read by
 * reflection, and they record commentary takes with startTake and completeTake. Trims run on a
 * thread found by its stack frames, and awaitTrim polls until the expected result exists and that
 * thread has ended.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.entity.EditVideoData;
import jp.co.dalrizo.openrec.entity.PostCoreData;
import jp.co.dalrizo.openrec.recorder.EditRecorder;
import jp.co.dalrizo.openrec.service.AmazonS3NetworkService;
import jp.co.dalrizo.openrec.service.TrimVideo;
import jp.co.dalrizo.openrec.ui.editor.VideoRangeSliderView;
import jp.co.dalrizo.openrec.util.PreferencesUtils;
import jp.co.dalrizo.openrec.util.UploadFileUtils;
import jp.jalbevia.common.android.activity.GameActivity;
import jp.soldatra.kaminote.host.Device;
import jp.soldatra.kaminote.host.DeviceMedia;
import jp.soldatra.kaminote.host.Loopback;
import unnamed.OpenrecRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostVideoActivityTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets its own device, and
     * stop() closes it afterwards.
     */
    private final Device device = new Device();
    private GameActivity activity;
    private OpenrecRecorder recorder;

    /** A recording through the recorder, made a real movie of 10 s by the device. */
    @Before
    public void record() throws Exception {
        // Nulls the static singleton field so PreferencesUtils does not carry an instance over
        // from an earlier test's context.
        ReflectionHelpers.setStaticField(PreferencesUtils.class, "instance", null);
        activity = device.launch(GameActivity.class, new Intent(Intent.ACTION_MAIN));
        // The array carries two key strings and the loopback base URL, which the recorder uses as
        // its server address.
        recorder = new OpenrecRecorder(activity, new String[] {"KEY", "SECRET", Loopback.base()});
        recorder.startRecordingNow();
        device.settle();
        // A single silent frame of 1920 zero bytes is fed between start and stop; the three
        // trailing numbers go to the recorder as given.
        recorder.onAudioFrame(new byte[1920], 320, 480, 0);
        recorder.stopRecording();
        device.settle();
        // Tests below trim, play and measure durations against this known 10-second length.
        DeviceMedia.movie(activity, 10);
        // Messages sent to the game during setup are dropped, so each test's checks on
        // UnityPlayer.messages see only what the test caused.
        UnityPlayer.messages.clear();
    }

    @After
    public void stop() {
        device.close();
    }

    /**
     * Callers rely on the top activity being the post screen after 300 ms; if it is not, the cast
     * throws.
     */
    private PostVideoActivity open() {
        recorder.showPostVideoView();
        device.run(300); // the screen asks the server what the account is linked to
        return (PostVideoActivity) device.top();
    }

    /**
     * Both the down time and the event time are the current uptime, and the event goes straight to
     * the view's dispatchTouchEvent with no window in between.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Waits for the trim service, waking it from its two 30-second waits (an interrupt ends each). */
    private void awaitTrim(BooleanSupplier done) {
        // Gives up after 200 rounds of 50 ms, about 10 s. Otherwise it loops until done holds and
        // no trim thread is left, so a test never ends with a trim still running.
        for (int i = 0; i < 200 && (!done.getAsBoolean() || trimming() != null); i++) {
            Thread thread = trimming();
            // Only a thread in TIMED_WAITING is interrupted. A trim that is working is left alone,
            // and only its timed waits are cut short.
            if (thread != null && thread.getState() == Thread.State.TIMED_WAITING) {
                thread.interrupt();
            }
            device.run(50);
        }
    }

    /**
     * Scans every live thread's current stack and returns the first one with any frame in
     * TrimVideo, or null when none is trimming.
     */
    private static Thread trimming() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (Arrays.stream(thread.getStackTrace()).anyMatch(f -> f.getClassName().equals(TrimVideo.class.getName()))) {
                return thread;
            }
        }
        return null;
    }

    @Test
    public void opensWithTheGamesTitleAndMetadata() {
        recorder.setTitle("boss fight");
        recorder.setNickname("aki");
        recorder.setLevel(12);
        recorder.setScore(98765);
        recorder.putNumericMetaData("stage", "Stage 3", 3);
        recorder.setMetaTags("boss");
        PostVideoActivity post = open();

        assertEquals("boss fight", ((EditText) post.findViewById(R.id.post_video_title)).getText().toString());
        assertNotNull(((ImageView) post.findViewById(R.id.post_video_thumbnail)).getDrawable());
        PostCoreData data = (PostCoreData) post.getIntent().getSerializableExtra("post_core_data");
        // Score must come through as a long (98765L) while level stays an int, since the list
        // equality compares boxed types. Numeric metadata is serialized as JSON holding both
        // displayValue and numericValue.
        assertEquals(Arrays.asList("aki", 12, 98765L, "boss", "{\"stage\":{\"displayValue\":\"Stage 3\",\"numericValue\":3}}"),
                Arrays.asList(data.nickname, data.level, data.score, data.metaTags, data.metaData));
        // Opening the screen sends the game exactly these two messages, in this order.
        assertEquals(List.of("RecordController.beforeRecxShown()", "RecordController.recxShown()"), UnityPlayer.messages);
    }

    @Test
    public void aRecordingThatIsNotThereShowsTheAlertAndCloses() {
        // Deleting the recorded movie before opening means the screen cannot load it and shows the
        // alert instead.
        new File(PreferencesUtils.getVideoPath(activity)).delete();
        PostVideoActivity post = open();
        DialogFragment alert = (DialogFragment) post.getFragmentManager().findFragmentByTag("alert_dialog");
        View dialog = alert.getDialog().getWindow().getDecorView();
        assertEquals(activity.getString(R.string.openrec_post_video_attention_disable_load_video),
                ((TextView) dialog.findViewById(R.id.alert_dialog_message)).getText().toString());

        // Confirming the alert must finish the screen, and the game's last message then reports
        // the screen hidden.
        dialog.findViewById(R.id.alert_dialog_yes).performClick();
        device.settle();
        assertTrue(post.isDestroyed());
        assertEquals("RecordController.recxHidden()", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
    }

    @Test
    public void titleAndCommentAreCutAt255AndTheCountersShowWhatIsLeft() {
        PostVideoActivity post = open();
        EditText title = post.findViewById(R.id.post_video_title);
        // A new char array is all '\0', so replacing it gives 300 'a' characters; the field keeps
        // 255, leaving 0 in the counter.
        title.setText(new String(new char[300]).replace('\0', 'a'));
        EditText comment = post.findViewById(R.id.post_video_comment);
        comment.setText("good \uD83D\uDE00 game"); // the emoji is one character

        assertEquals(255, title.length());
        assertEquals("0", ((TextView) post.findViewById(R.id.post_video_title_count)).getText().toString());
        // The counter counts code points. "good " is 5, the emoji is 1 and " game" is 5, making
        // 11, and 255 - 11 = 244.
        assertEquals("244", ((TextView) post.findViewById(R.id.post_video_comment_count)).getText().toString());
    }

    @Test
    public void theEditorsRangeIsTrimmedAndClosingKeepsTheEdit() {
        PostVideoActivity post = open();
        post.findViewById(R.id.post_video_thumbnail).performClick();
        device.run(500); // the editor's player loads the movie
        OpenrecActivity editor = (OpenrecActivity) device.top();
        View slider = editor.findViewById(R.id.edit_video_controller_range_slider);
        // The right handle's rectangle is read by reflection so the drag starts on it; the drag
        // then moves it 120 px left.
        RectF end = ReflectionHelpers.getField(slider, "mSliderRight");
        touch(slider, MotionEvent.ACTION_DOWN, end.centerX(), end.centerY());
        touch(slider, MotionEvent.ACTION_MOVE, end.centerX() - 120, end.centerY());
        touch(slider, MotionEvent.ACTION_UP, end.centerX() - 120, end.centerY());
        device.settle();
        editor.findViewById(R.id.edit_video_controller_complete_button).performClick();
        device.settle();

        EditVideoData range = (EditVideoData) post.getIntent().getSerializableExtra("extra_edit_video_data");
        // Completing the editor hands the range back through the post screen's intent. The end
        // must now lie more than 3000 ms before the movie's total length.
        assertTrue(range.endTime < range.totalTime - 3000);
        post.findViewById(R.id.post_video_close_wrapper).performClick();
        device.settle();
        assertTrue(post.isDestroyed());

        // Reopening after a close must restore the kept edit: the same end time, the camera
        // drawable on the edit icon, and the trimmed game file as the upload path.
        post = open();
        EditVideoData kept = (EditVideoData) post.getIntent().getSerializableExtra("extra_edit_video_data");
        assertEquals(range.endTime, kept.endTime);
        assertEquals(R.drawable.openrec_video_upload_camera,
                shadowOf(((ImageView) post.findViewById(R.id.post_video_edit_image)).getDrawable()).getCreatedFromResId());
        File trimmed = new File(UploadFileUtils.getGameOutputFilePath(activity));
        assertEquals(trimmed.getPath(), kept.getUploadGameVideoPath());
        // The trim runs in the background, so the test waits for its output file. The file's
        // duration must then match the kept range within 50 ms.
        awaitTrim(trimmed::exists);
        assertEquals(range.endTime - range.startTime, DeviceMedia.duration(trimmed), 50);
    }

    /** A trim as the editor asks for it, heard as the post screen hears it: its result. */
    private int trim(String game, String sub) {
        // A CopyOnWriteArrayList lets results added from another thread be read by the test
        // thread's checks.
        List<Integer> results = new CopyOnWriteArrayList<>();
        AmazonS3NetworkService.TrimListener listener = results::add;
        String output = new File(activity.getCacheDir(), "trimmed.mp4").getPath();
        // Asks for 0 to 3000 ms of game. A commentary file and its own ".sub" output beside the
        // trimmed file are passed only when sub is non-null.
        AmazonS3NetworkService.requestTrim(activity, game, output, sub, sub == null ? null : output + ".sub", 0, 3000);
        // Keeps calling addTrimListener until it returns true or 5000 ms pass.
        device.until(() -> AmazonS3NetworkService.addTrimListener(listener), 5000);
        awaitTrim(() -> !results.isEmpty());
        // The first result reported is the outcome; get(0) throws if none arrived within
        // awaitTrim's limit.
        return results.get(0);
    }

    @Test
    public void aTrimOfAMovieOrCommentaryThatIsNotThereFails() {
        String gone = new File(activity.getCacheDir(), "gone.mp4").getPath();
        assertEquals(TrimVideo.RESULT_FAILED, trim(gone, null));
        // Both a missing game movie and a present game movie paired with a missing commentary file
        // must fail.
        assertEquals(TrimVideo.RESULT_FAILED, trim(PreferencesUtils.getVideoPath(activity), gone));
    }

    @Test
    public void closingTheHelpWhileItsLoginInfoLoadsIsQuiet() {
        PostVideoActivity post = open();
        // Async tasks go to a paused executor, so the help's login-info load is still pending when
        // the help is closed.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        post.findViewById(R.id.sns_help_button).performClick();
        device.settle();
        DialogFragment help = (DialogFragment) post.getFragmentManager().findFragmentByTag("alert_dialog");
        help.getDialog().findViewById(R.id.header_return_button).performClick();
        device.settle();
        // The held load runs only now, after its dialog is gone, and the help button must end up
        // enabled again.
        tasks.runAll();
        device.settle();
        assertTrue(post.findViewById(R.id.sns_help_button).isEnabled());
    }

    @Test
    public void retakingARecordingPausesItBeforeAskingToReset() {
        OpenrecActivity editor = editor(open());
        EditRecorder recorder = startTake(editor, R.id.edit_video_controller_voice_button);
        // Tapping retake during a take must pause the recorder first, then show the confirmation
        // alert.
        editor.findViewById(R.id.edit_video_controller_rec_retake_button).performClick();
        device.run(300);
        assertEquals(EditRecorder.STATE_PAUSING, recorder.getState());
        assertNotNull(editor.getFragmentManager().findFragmentByTag("alert_dialog"));
    }

    @Test
    public void aVoiceCommentaryIsJoinedFromItsPieces() {
        OpenrecActivity editor = editor(open());
        EditRecorder recorder = startTake(editor, R.id.edit_video_controller_voice_button);
        // spoken adds up the two recording stretches: start to pause, and resume to completion;
        // the paused 300 ms is not counted.
        long spoken = SystemClock.uptimeMillis();
        device.run(1000);
        View pauseResume = editor.findViewById(R.id.edit_video_controller_rec_pause_resume_button);
        pauseResume.performClick();
        spoken = SystemClock.uptimeMillis() - spoken;
        device.run(300);
        assertEquals(EditRecorder.STATE_PAUSING, recorder.getState());
        pauseResume.performClick();
        long resumed = SystemClock.uptimeMillis();
        device.run(1500);
        editor.findViewById(R.id.edit_video_controller_rec_complete_button).performClick();
        spoken += SystemClock.uptimeMillis() - resumed; // the device's clock: what the microphone heard
        device.run(500);

        EditVideoData data = ReflectionHelpers.getField(editor, "mEditVideoData");
        File voice = new File(data.getSubVideoPath());
        assertEquals(EditVideoData.SUB_VIDEO_ADDED_VOICE, data.subVideoType);
        assertEquals(UploadFileUtils.getVoiceOutputFilePath(activity), voice.getPath());
        int length = DeviceMedia.duration(voice);
        // The joined voice file may be at most 150 ms shorter and less than 800 ms longer than the
        // time spoken.
        assertTrue(length + " of " + spoken + " ms", length > spoken - 150 && length < spoken + 800);
        // No file with "_voice-" in its name may remain beside the output, so the pieces are
        // removed once joined.
        assertFalse(Arrays.stream(voice.getParentFile().list()).anyMatch(name -> name.contains("_voice-")));
    }

    private OpenrecActivity editor(PostVideoActivity post) {
        post.findViewById(R.id.post_video_thumbnail).performClick();
        device.run(500); // the editor's player loads the movie
        return (OpenrecActivity) device.top();
    }

    /** Drags the slider's handle sideways by dx. */
    private static void drag(View slider, String handle, float dx) {
        RectF rect = ReflectionHelpers.getField(slider, handle);
        float x = rect.centerX(), y = rect.centerY();
        touch(slider, MotionEvent.ACTION_DOWN, x, y);
        touch(slider, MotionEvent.ACTION_MOVE, x + dx, y);
        touch(slider, MotionEvent.ACTION_UP, x + dx, y);
    }

    /** Taps that commentary button, waits out the count-down, and leaves the take recording. */
    private EditRecorder startTake(OpenrecActivity editor, int button) {
        EditRecorder recorder = ReflectionHelpers.getField(editor, "mEditRecorder");
        editor.findViewById(button).performClick();
        device.until(() -> recorder.getState() == EditRecorder.STATE_RECORDING, 10000);
        return recorder;
    }

    /**
     * The editor's EditVideoData, read by reflection after 500 ms, holds the sub video type the
     * completed take set.
     */
    private EditVideoData completeTake(OpenrecActivity editor) {
        editor.findViewById(R.id.edit_video_controller_rec_complete_button).performClick();
        device.run(500);
        return ReflectionHelpers.getField(editor, "mEditVideoData");
    }

    @Test
    public void aSecondVoiceTakeAfterAPausedOneIsKeptAndTheIconBlinksAfterAResume() {
        OpenrecActivity editor = editor(open());
        startTake(editor, R.id.edit_video_controller_voice_button);
        device.run(500);
        View pauseResume = editor.findViewById(R.id.edit_video_controller_rec_pause_resume_button);
        pauseResume.performClick();
        device.run(300);
        pauseResume.performClick();
        View icon = editor.findViewById(R.id.edit_video_rec_notice);
        Set<Integer> shown = new HashSet<>();
        // Samples the record notice 25 times, 100 ms apart, over 2.5 s after the resume. Both
        // VISIBLE and INVISIBLE must appear, so the icon blinks instead of staying in one state.
        for (int i = 0; i < 25; i++) {
            device.run(100);
            shown.add(icon.getVisibility());
        }
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), shown);
        completeTake(editor);

        // A second voice take after completing the first must hold only its own length, checked
        // with the same bounds as the single-take test.
        startTake(editor, R.id.edit_video_controller_voice_button);
        long spoken = SystemClock.uptimeMillis();
        device.run(1000);
        editor.findViewById(R.id.edit_video_controller_rec_complete_button).performClick();
        spoken = SystemClock.uptimeMillis() - spoken;
        device.run(500);
        EditVideoData data = ReflectionHelpers.getField(editor, "mEditVideoData");
        assertEquals(EditVideoData.SUB_VIDEO_ADDED_VOICE, data.subVideoType);
        int length = DeviceMedia.duration(new File(data.getSubVideoPath()));
        assertTrue(length + " of " + spoken + " ms", length > spoken - 150 && length < spoken + 800);
    }

    @Test
    public void aVoiceTakeAfterAFaceTakeIsAVoiceAndTheClosedEditorLeavesNoCrashHandler() {
        PostVideoActivity post = open();
        // The default uncaught-exception handler is captured before the editor opens and must be
        // the same object after the editor is destroyed.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        OpenrecActivity editor = editor(post);
        startTake(editor, R.id.edit_video_controller_movie_button);
        device.run(1000);
        assertEquals(EditVideoData.SUB_VIDEO_ADDED_FACE, completeTake(editor).subVideoType);

        // Switching from a face take to a voice take must still reach recording, and the data then
        // records a voice take.
        assertEquals(EditRecorder.STATE_RECORDING, startTake(editor, R.id.edit_video_controller_voice_button).getState());
        device.run(1000);
        assertEquals(EditVideoData.SUB_VIDEO_ADDED_VOICE, completeTake(editor).subVideoType);

        editor.findViewById(R.id.edit_video_controller_complete_button).performClick();
        device.settle();
        assertTrue(editor.isDestroyed());
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void theEditorTrimsWhenThePlayingFaceCameraFileIsGone() throws Exception {
        // The recording is made again with the overlay on, so a face-camera movie path exists for
        // this run.
        recorder.setOverlayEnabled(true, 0);
        recorder.startRecordingNow();
        device.until(() -> !UnityPlayer.messages.isEmpty(), 2000); // the camera opens on its own thread
        recorder.stopRecording();
        device.settle();
        DeviceMedia.movie(activity, 10);
        File face = new File(PreferencesUtils.getPlayingFacecamMoviePath(activity));
        PostVideoActivity post = open();
        // The face-camera file is deleted after the post screen opens, so the editor must trim
        // without it.
        assertTrue(face.delete());

        OpenrecActivity editor = editor(post);
        // Dragging the left handle 60 px right moves the start past zero, so completing starts a
        // trim that the test waits on.
        drag(editor.findViewById(R.id.edit_video_controller_range_slider), "mSliderLeft", 60);
        device.settle();
        assertTrue(((EditVideoData) ReflectionHelpers.getField(editor, "mEditVideoData")).startTime > 0);
        editor.findViewById(R.id.edit_video_controller_complete_button).performClick();
        awaitTrim(new File(UploadFileUtils.getGameOutputFilePath(activity))::exists);
    }

    @Test
    public void theSliderGivesTheStartItReportsAndKeepsTheSeekMarkerBeforeTheEnd() {
        OpenrecActivity editor = editor(open());
        VideoRangeSliderView slider = editor.findViewById(R.id.edit_video_controller_range_slider);
        drag(slider, "mSliderLeft", 60);
        device.settle();
        // The start the slider reports must equal the startTime stored in the editor's data.
        assertEquals(((EditVideoData) ReflectionHelpers.getField(editor, "mEditVideoData")).startTime, slider.getStart());

        View play = editor.findViewById(R.id.edit_video_start_stop_button);
        play.performClick();
        device.run(3000); // the seek marker moves on with the playback
        play.performClick();
        device.settle();
        RectF seek = ReflectionHelpers.getField(slider, "mSeekPos");
        RectF end = ReflectionHelpers.getField(slider, "mSliderRight");
        // dx is seek.left - end.left - 20, which puts the right handle 20 px left of the marker;
        // for example, seek.left 300 and end.left 500 give dx -220. The marker must then sit at
        // least its own width before the handle.
        drag(slider, "mSliderRight", seek.left - end.left - 20);
        assertTrue(seek.left + " " + end.left, seek.left <= end.left - seek.width());
        editor.findViewById(R.id.edit_video_controller_complete_button).performClick();
        awaitTrim(new File(UploadFileUtils.getGameOutputFilePath(activity))::exists);
    }
}
