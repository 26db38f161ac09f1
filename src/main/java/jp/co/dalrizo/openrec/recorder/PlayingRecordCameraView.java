/*
 * Shows the front camera's preview in a TextureView and records it, with microphone audio, to an
 * MP4 through MediaRecorder. When the texture becomes available, the view opens the front camera,
 * picks a preview size and starts the preview. A startRec that arrives before then only sets a
 * flag, and updateCamera carries out the start once the preview size is known. The preview size
 * also sets the recorder's video size. stopRec tears down the recorder and then the camera, and it
 * also runs when the texture is destroyed. startRec, stopRec and updateCamera are synchronized on
 * the view, so the flag and the size are read and written under one lock.
 */
package jp.co.dalrizo.openrec.recorder;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.widget.FrameLayout;

import java.util.List;

import jp.co.dalrizo.openrec.util.CoreUtils;
import jp.co.dalrizo.openrec.util.LogUtils;

/**
 * 顔出し録画のプレビュー(Camera API, Lollipop未満)
 *
 * The front camera's preview, square; a MediaRecorder writes the camera and the microphone to
 * the listener's file. Starting the file also starts the game's capture. A start asked for before
 * the preview runs waits for it.
 */
public class PlayingRecordCameraView extends RecordCameraViewBase implements android.view.TextureView.SurfaceTextureListener {

    private static final String TAG = PlayingRecordCameraView.class.getName();

    protected Camera mCamera = null;
    protected Camera.Size mCameraPreviewSize = null;
    protected MediaRecorder mRecorder = null;

    /**
     * Sensor orientation in degrees from CameraInfo. It is used both to rotate the preview and as
     * the recorder's orientation hint.
     */
    private int mCameraOrientation = 0;
    /**
     * Set by startRec while the preview is not ready, consumed by updateCamera, and cleared by
     * stopRec, so a stop before the preview starts cancels the pending start.
     */
    private boolean mStartRequested = false;

    protected PlayingRecordCameraView(Context context, RecordingCameraListener listener) {
        super(context, listener);
        // The view is its own listener, so the camera is opened only when the texture is ready.
        setSurfaceTextureListener(this);
    }

    /**
     * Adds the view to the frame as a square of getPreviewSize pixels.
     */
    public static PlayingRecordCameraView setCameraPreview(FrameLayout frameLayout, RecordingCameraListener listener) {
        Context context = frameLayout.getContext();
        PlayingRecordCameraView view = new PlayingRecordCameraView(context, listener);
        // The same value is used for width and height, which gives the square.
        int size = view.getPreviewSize(context);
        frameLayout.addView(view, new FrameLayout.LayoutParams(size, size));
        return view;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // If no camera reports itself as front-facing, id stays 0 and the first camera is
            // opened.
            int id = 0;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    id = i;
                    break;
                }
            }
            // Info is read again for id because, when the loop finds no front camera, info still
            // holds the last camera's data rather than camera 0's.
            Camera.getCameraInfo(id, info);
            mCameraOrientation = info.orientation;
            mCamera = Camera.open(id);
            mCamera.setPreviewTexture(surface);
            updateCamera();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
            mListener.onError();
        }
    }

    /**
     * Takes the preview size nearest 640x480, starts the preview, then a start that waits.
     */
    protected synchronized void updateCamera() {
        Camera.Parameters params = mCamera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        // The score is |w-640|+|h-480|, lowest wins. For example, 640x480 scores 0, 720x480 scores
        // 80 and 352x288 scores 480. Because the comparison is strict, a tie keeps the earlier
        // size in the list.
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width - 640) + Math.abs(size.height - 480) < Math.abs(best.width - 640) + Math.abs(best.height - 480)) {
                best = size;
            }
        }
        params.setPreviewSize(best.width, best.height);
        mCamera.setParameters(params);
        // Examples: an orientation of 270 gives 90, 90 gives 270, and 0 gives 360 % 360 = 0.
        mCamera.setDisplayOrientation((360 - mCameraOrientation) % 360);
        mCamera.startPreview();
        // Set only after startPreview returns, so startRec sees a non-null size only once the
        // preview is running.
        mCameraPreviewSize = best;
        if (mStartRequested) {
            // The flag is cleared before the attempt, so a failed deferred start is reported once
            // to onError and not retried.
            mStartRequested = false;
            try {
                updateRecorder();
                startRecInternal();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
                mListener.onError();
            }
        }
    }

    /**
     * A prepared MediaRecorder for the camera and the microphone, writing to getFilePath().
     */
    protected void updateRecorder() throws Exception {
        // MediaRecorder can take the camera only after unlock. The setters below follow
        // MediaRecorder's required order: sources, then output format, then encoders and sizes,
        // then output file, then prepare.
        mCamera.unlock();
        mRecorder = new MediaRecorder();
        mRecorder.setCamera(mCamera);
        mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Recording uses the chosen preview size, so the file has the preview's dimensions.
        mRecorder.setVideoSize(mCameraPreviewSize.width, mCameraPreviewSize.height);
        mRecorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
        mRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);
        mRecorder.setAudioEncodingBitRate(AUDIO_BIT_RATE);
        mRecorder.setAudioSamplingRate(AUDIO_SAMPLING_RATE);
        mRecorder.setOrientationHint(mCameraOrientation);
        mRecorder.setOutputFile(getFilePath());
        mRecorder.prepare();
    }

    protected void startRecInternal() throws Exception {
        // Game capture starts first; if it throws, mRecorder.start is never reached.
        CoreUtils.startCaptureInternal();
        mRecorder.start();
    }

    @Override
    public synchronized void startRec() throws Exception {
        // While the preview is not ready, only the request is remembered. A later failure then
        // goes to mListener.onError, not to this caller.
        if (mCameraPreviewSize == null) {
            mStartRequested = true;
            return;
        }
        updateRecorder();
        startRecInternal();
    }

    /**
     * Returns false when no file was being written or stopping it failed.
     */
    @Override
    public synchronized boolean stopRec() {
        boolean stopped = false;
        // Clearing the flag cancels a start still waiting for the preview.
        mStartRequested = false;
        if (mRecorder != null) {
            try {
                // MediaRecorder.stop throws RuntimeException when no data was recorded. The
                // exception is logged and the result stays false, but the recorder is still reset
                // and released.
                mRecorder.stop();
                stopped = true;
            } catch (RuntimeException e) {
                LogUtils.LOGE(TAG, e);
            }
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
        // The camera is released as well, so stopRec ends the preview along with the recording.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        return stopped;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopRec();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
