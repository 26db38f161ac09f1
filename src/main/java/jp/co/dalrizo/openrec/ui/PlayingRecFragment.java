/*
 * Runs a game-screen recording, optionally with voice or face camera, inside a fragment that is
 * added without a container and found again by a fixed tag. The static startRec adds the fragment
 * on the UI thread with the settings as arguments, and onCreateView then creates a PlayingRecorder
 * and starts it. The static stopRec finds the fragment by tag and asks it to stop and remove
 * itself. onStop ends the recording the same way and onDestroy releases the recorder; if the
 * recorder reports that audio is unusable, the fragment removes itself and restarts in play-only
 * mode.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.dalrizo.openrec.recorder.PlayingRecorder;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.PreferencesUtils;
import jp.co.dalrizo.openrec.util.UploadFileUtils;

/**
 * 音声録音・ゲーム画面録画フラグメント
 */
public class PlayingRecFragment extends Fragment {

    public static final String TAG_FRAGMENT_PLAYING_REC = "playing_rec";

    /**
     * Recording modes. The chosen value is stored in preferences and passed on to
     * PlayingRecorder.startRec.
     */
    public static final int RECORDING_UNKNOWN = -1;
    public static final int RECORDING_PLAY_ONLY = 0;
    public static final int RECORDING_PLAY_AND_FACECAM = 1;
    public static final int RECORDING_PLAY_AND_VOICE = 2;

    public static final String ARG_RECORDING_MODE = "recording_mode";
    public static final String ARG_CAMERA_VIEW_POSITION = "camera_view_position";
    public static final String ARG_NEED_RECORD_STATUS = "need_record_status";
    public static final String ARG_STATUS_VIEW_POSITION = "status_view_position";

    private PlayingRecorder mPlayingRecorder = null;

    /**
     * Stops with false so the failed recording is not kept, then restarts in play-only mode with
     * the camera and status settings read from this fragment's arguments.
     */
    private PlayingRecorder.PlayingRecorderListener mPlayingRecorderListener = new PlayingRecorder.PlayingRecorderListener() {
        @Override
        public void invalidRecordingNotify() {
            // 音声は無効となった場合、音声無しの録画を開始

            Bundle bundle = getArguments();
            final int cameraViewPosition = bundle.getInt(ARG_CAMERA_VIEW_POSITION);
            final boolean needRecordStatus = bundle.getBoolean(ARG_NEED_RECORD_STATUS);
            final int statusViewPosition = bundle.getInt(ARG_STATUS_VIEW_POSITION);
            final Activity activity = getActivity();

            stopRec(activity, false);

            // The restart goes through the static startRec, which does its fragment work on the UI
            // thread and adds a new fragment only when none with the tag is found.
            Thread restartThread = new Thread() {
                @Override
                public void run() {
                    startRec(activity, RECORDING_PLAY_ONLY, cameraViewPosition, needRecordStatus, statusViewPosition);
                }
            };
            restartThread.start();

        }
    };

    /**
     * Starts recording unless a fragment with the tag already exists, in which case the call does
     * nothing beyond saving rotation info and clearing edit data. Before a new fragment is added,
     * previous recording files and the saved movie path are deleted.
     */
    public static void startRec(final Activity activity, final int recMode, final int cameraViewPosition, final boolean needRecordStatus, final int statusViewPosition) {

        ActivityRotationUtil.saveRotationInfo(activity);

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                PreferencesUtils.clearEditVideoData(activity);
                Fragment fragment = activity.getFragmentManager().findFragmentByTag(PlayingRecFragment.TAG_FRAGMENT_PLAYING_REC);
                if (fragment == null) {

                    // Unknown modes are stored in preferences as RECORDING_PLAY_ONLY, but the raw
                    // recMode is still what goes into the arguments and on to PlayingRecorder.
                    switch (recMode) {
                        case PlayingRecFragment.RECORDING_PLAY_ONLY:
                        case PlayingRecFragment.RECORDING_PLAY_AND_FACECAM:
                        case PlayingRecFragment.RECORDING_PLAY_AND_VOICE:
                            PreferencesUtils.setPlayingRecType(activity, recMode);
                            break;
                        default:
                            PreferencesUtils.setPlayingRecType(activity, PlayingRecFragment.RECORDING_PLAY_ONLY);
                            break;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putInt(ARG_RECORDING_MODE, recMode);
                    bundle.putInt(ARG_CAMERA_VIEW_POSITION, cameraViewPosition);
                    bundle.putBoolean(ARG_NEED_RECORD_STATUS, needRecordStatus);
                    bundle.putInt(ARG_STATUS_VIEW_POSITION, statusViewPosition);

                    initMovieData(activity);

                    FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();

                    fragment = new PlayingRecFragment();
                    fragment.setArguments(bundle);
                    // Added with a tag but no container, so the fragment's view is never placed in
                    // a layout; the fragment exists to tie the recorder to the activity's
                    // lifecycle.
                    transaction.add(fragment, PlayingRecFragment.TAG_FRAGMENT_PLAYING_REC);
                    transaction.commit();
                }
            }
        });
    }

    /**
     * 再生画面録画の停止
     *
     * @param activity Activity
     */
    public static void stopRec(final Activity activity) {
        // Posts to the UI thread so callers on any thread can use it. The instanceof check also
        // covers the case where no fragment with the tag exists.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Fragment fragment = activity.getFragmentManager().findFragmentByTag(PlayingRecFragment.TAG_FRAGMENT_PLAYING_REC);

                if (fragment instanceof PlayingRecFragment) {
                    ((PlayingRecFragment) fragment).stopRec(activity, true);
                }
            }
        });
    }

    private static void initMovieData(Context context){
        UploadFileUtils.deleteRecFiles(context);
        PreferencesUtils.clearMoviePath(context);
    }

    /**
     * isEnableRecord is passed to the recorder: true from the static stopRec and false from the
     * audio-failure path. commitAllowingStateLoss is used because this can run after the activity
     * has saved its state, for example via onStop, where commit() would throw.
     */
    public void stopRec(Activity activity, boolean isEnableRecord) {
        if (mPlayingRecorder != null) {
            mPlayingRecorder.stopRec(activity, isEnableRecord);
        }

        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        int recordingMode = bundle.getInt(ARG_RECORDING_MODE);
        int cameraViewPosition = bundle.getInt(ARG_CAMERA_VIEW_POSITION);
        boolean needRecordStatus = bundle.getBoolean(ARG_NEED_RECORD_STATUS);
        int statusViewPosition = bundle.getInt(ARG_STATUS_VIEW_POSITION);
        Activity activity = getActivity();

        // A new recorder is created each time the view is created, and the arguments map
        // one-to-one onto its startRec parameters.
        mPlayingRecorder = new PlayingRecorder();
        mPlayingRecorder.startRec(activity, recordingMode, cameraViewPosition, needRecordStatus, statusViewPosition, mPlayingRecorderListener);

        // Placeholder view; because the fragment has no container, this view is never shown.
        View view = new View(getActivity());
        view.setBackgroundResource(android.R.color.transparent);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen ends the recording, keeps the file and removes the fragment, through
        // the static stopRec posted to the UI thread.
        stopRec(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPlayingRecorder != null) {
            mPlayingRecorder.release();
        }
    }
}
