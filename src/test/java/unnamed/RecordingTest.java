/*
 * Records with OpenrecRecorder inside a launched GameActivity and checks the recorded file, the
 * native frame calls, the face-camera window and camera, the default crash handler, the recording
 * dialog and the stored file paths. Before each test the preferences singleton is cleared by
 * reflection and recording is enabled, so choices stored by one test don't reach the next. frame()
 * does what the game does for one frame: it hands over a sound buffer and then flushes a 320 by
 * 480 picture. device.settle or device.run after each start and stop lets the work posted to the
 * main looper complete.
 */
package unnamed;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.dalrizo.openrec.FaceCamera;
import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.ShadowNativeInterface;
import jp.co.dalrizo.openrec.ui.RecDialogFragment;
import jp.co.dalrizo.openrec.util.PreferencesUtils;
import jp.jalbevia.common.android.activity.GameActivity;
import jp.soldatra.kaminote.host.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private final Device device = new Device();
    private GameActivity activity;
    private OpenrecRecorder recorder;

    @Before
    public void start() {
        // The static instance survives between tests; clearing it makes preferences start fresh.
        ReflectionHelpers.setStaticField(PreferencesUtils.class, "instance", null);
        OpenrecRecorder.enabled = true;
        activity = device.launch(GameActivity.class, new Intent(Intent.ACTION_MAIN));
        recorder = new OpenrecRecorder(activity, null);
        UnityPlayer.messages.clear();
        ShadowNativeInterface.calls.clear();
    }

    @After
    public void stop() {
        device.close();
    }

    private static byte[] sound(int length, int seed) {
        // Byte i is i times seed, cut to a byte. For example, seed 3 gives 0, 3, 6, … up to 255 at
        // i = 85, then 2 at i = 86, so the buffers differ and their order can be checked.
        byte[] sound = new byte[length];
        for (int i = 0; i < length; i++) {
            sound[i] = (byte) (i * seed);
        }
        return sound;
    }

    private void frame(byte[] sound) {
        // The frame size 320 by 480 is passed both with the sound and to the flush.
        recorder.onAudioFrame(sound, 320, 480, 0);
        recorder.flushEncoder(0, 0, 320, 480);
    }

    @Test
    public void recordingWritesTheGamesSoundExceptWhilePaused() throws Exception {
        byte[] before = sound(1000, 3);
        byte[] after = sound(600, 5);
        recorder.startRecordingNow();
        device.settle();
        assertTrue(recorder.isRecording());
        recorder.resetEncoder(0, 0);
        // The frame after resetEncoder sets the size, and its empty sound adds nothing to the
        // file.
        frame(new byte[0]); // the first frame gives the size
        frame(before);
        recorder.pauseRecording();
        assertTrue(recorder.isPaused());
        // This 800-byte buffer arrives while paused and must not appear in the file.
        frame(sound(800, 7));
        // startEncoder resumes after the pause, so the next frame's sound is written again.
        recorder.startEncoder();
        frame(after);
        recorder.stopRecording();
        device.settle();

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(before);
        expected.write(after);
        // The file must be exactly before followed by after: 1000 + 600 = 1600 bytes.
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(new File(recorder.getRecordPath()).toPath()));
        // Four frames were flushed, but exactly three FboToDisp calls are expected.
        assertEquals(3, Collections.frequency(ShadowNativeInterface.calls, "FboToDisp()"));
        assertEquals(List.of("RecordController.RecxRecordingStarted()", "RecordController.RecxRecordingStopped()"), UnityPlayer.messages);
        assertFalse(recorder.isRecording());
        assertTrue(OpenrecRecorder.enabled);
    }

    @Test
    public void oneStreamDrawsTheFaceCameraWindowIntoTheVideoUntilStop() throws Exception {
        // Mode 2 together with the overlay is the one-stream case named in the test.
        recorder.setCompositeMode(2);
        recorder.setOverlayEnabled(true, 3);
        recorder.startRecordingNow();
        device.run(300); // the camera gives frames, the microphone sound
        // The overlay window is kept, so it can be checked to have left the screen after stop.
        View window = recorder.overlayLayout;
        assertTrue(device.windows().contains(window));
        // The camera is taken now, because after stop it is only reachable through this reference
        // to check its release.
        Camera camera = FaceCamera.getCamera(recorder.faceCamera);
        recorder.resetEncoder(0, 0);
        recorder.flushEncoder(0, 0, 320, 480);
        // A flush in this mode must hand a camera frame to the native side.
        assertTrue(ShadowNativeInterface.calls.stream().anyMatch(call -> call.startsWith("UpdateCameraFrame")));

        recorder.stopRecording();
        device.settle();
        assertFalse(device.windows().contains(window));
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(OpenrecConfig.micRecording);
        byte[] recorded = Files.readAllBytes(new File(recorder.getRecordPath()).toPath());
        // An all-silent file of the same length would mean the microphone's sound was never
        // written.
        assertFalse(Arrays.equals(new byte[recorded.length], recorded)); // the microphone's tone
    }

    @Test
    public void oneStreamOnADeviceWithoutAFrontCameraStillRecords() {
        // Only a back camera remains, so one-stream mode has no front camera; start and stop must
        // still reach the game.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        recorder.setCompositeMode(2);
        recorder.setOverlayEnabled(true, 3);
        recorder.startRecordingNow();
        device.run(300);
        recorder.stopRecording();
        device.settle();
        assertEquals(List.of("RecordController.RecxRecordingStarted()", "RecordController.RecxRecordingStopped()"), UnityPlayer.messages);
    }

    @Test
    public void recordingsLeaveNoCrashHandlersBehind() {
        // The handler installed before any recording must be back once the first recording stops.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        recorder.setOverlayEnabled(true, 0);
        recorder.startRecordingNow();
        device.until(() -> !UnityPlayer.messages.isEmpty(), 2000); // the camera opens on its own thread
        recorder.stopRecording();
        device.settle();
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());

        // In one-stream mode only the last face camera's handler stays, holding no earlier one.
        recorder.setCompositeMode(2);
        recorder.setOverlayEnabled(true, 3);
        // Two one-stream recordings in a row. After them the default handler must be a
        // FaceCameraExceptionHandler whose previous handler is not another one, so the second
        // start did not chain onto the first.
        for (int i = 0; i < 2; i++) {
            recorder.startRecordingNow();
            device.run(100);
            recorder.stopRecording();
            device.settle();
        }
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof FaceCameraExceptionHandler);
        assertFalse(ReflectionHelpers.getField(handler, "previous") instanceof FaceCameraExceptionHandler);
    }

    private void tap(View dialog, int id) {
        // The id may sit on a child view, so the walk goes up the parents to the first clickable
        // one, which gets the click.
        View view = dialog.findViewById(id);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        device.settle();
    }

    @Test
    public void dialogStoresTheModeAndTellsTheGame() {
        int[] toggles = {R.id.rec_dialog_playing_rec_toggle, R.id.rec_dialog_voice_rec_toggle, R.id.rec_dialog_screen_rec_toggle};
        for (int mode : new int[] {1, 2, 0}) {
            recorder.showPlayingView();
            device.settle();
            View dialog = ((RecDialogFragment) activity.getFragmentManager().findFragmentByTag("rec_dialog")).getDialog().getWindow().getDecorView();
            // The index (mode + 2) % 3 picks the toggle for each mode: 1 → playing, 2 → voice, 0 →
            // screen.
            tap(dialog, toggles[(mode + 2) % 3]);
            tap(dialog, R.id.rec_dialog_yes);
            assertEquals(mode, PreferencesUtils.getRecordingType(activity));
            // The mode stored in preferences is also what the game hears in the last message.
            assertEquals("RecordController.recxFaceCameraSettingHidden(" + mode + ")", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
        }
        // Two messages are expected for each of the three rounds, six in all.
        assertEquals(6, UnityPlayer.messages.size());
    }

    @Test
    public void faceCameraAndVoiceCommentaryLeaveTheirFiles() {
        recorder.setOverlayEnabled(true, 0);
        recorder.startRecordingNow();
        for (int i = 0; i < 100 && UnityPlayer.messages.isEmpty(); i++) {
            device.run(20); // the camera opens on its own thread
        }
        assertTrue(UnityPlayer.messages.contains("RecordController.RecxRecordingStarted()"));
        recorder.stopRecording();
        device.settle();
        assertTrue(PreferencesUtils.getPlayingFacecamMoviePath(activity).endsWith("_playing_facecam.mp4"));

        // With the overlay off and audio on, the second recording stores the voice path. Four
        // messages are expected: a started and a stopped for each of the two recordings.
        recorder.setOverlayEnabled(false, 0);
        recorder.setAudioEnabled(true);
        recorder.startRecordingNow();
        device.settle();
        recorder.stopRecording();
        device.settle();
        assertTrue(PreferencesUtils.getPlayingVoicePath(activity).endsWith("_playing_voice.mp4"));
        assertEquals(4, UnityPlayer.messages.size());
    }
}
