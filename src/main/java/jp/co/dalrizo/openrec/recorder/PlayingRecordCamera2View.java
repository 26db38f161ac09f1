package jp.co.dalrizo.openrec.recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.util.Arrays;

import jp.co.dalrizo.openrec.util.CoreUtils;
import jp.co.dalrizo.openrec.util.LogUtils;

/**
 * 顔出し録画のプレビュー(Camera2, Lollipop以降)
 *
 * The front camera opens when the view has its surface; one capture session feeds the preview
 * and a MediaRecorder that writes the camera and the microphone to the listener's file. Starting
 * the file also starts the game's capture; a start asked for before the session is ready waits
 * for it.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PlayingRecordCamera2View extends RecordCameraViewBase implements TextureView.SurfaceTextureListener {

    private static final String TAG = PlayingRecordCamera2View.class.getName();
    private static final int VIDEO_WIDTH = 640;
    private static final int VIDEO_HEIGHT = 480;

    protected MediaRecorder mRecorder = null;
    protected CameraDevice mCameraDevice = null;
    protected CaptureRequest.Builder mPreviewBuilder = null;
    protected CameraCaptureSession mPreviewSession = null;
    protected Handler mBackgroundHandler = null;

    private HandlerThread mBackgroundThread = null;
    private int mSensorOrientation = 0;
    private boolean mStartRequested = false;
    private boolean mStopped = false;

    protected PlayingRecordCamera2View(Context context, RecordingCameraListener listener) {
        super(context, listener);
        setSurfaceTextureListener(this);
    }

    /**
     * Adds the view to the frame as a square of getPreviewSize pixels.
     */
    public static PlayingRecordCamera2View setCameraPreview(FrameLayout frameLayout, RecordingCameraListener listener) {
        Context context = frameLayout.getContext();
        PlayingRecordCamera2View view = new PlayingRecordCamera2View(context, listener);
        int size = view.getPreviewSize(context);
        frameLayout.addView(view, new FrameLayout.LayoutParams(size, size));
        return view;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        openCamera(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        closeCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Opens the front camera (or the first) on a background thread.
     */
    protected void openCamera(int width, int height) {
        mBackgroundThread = new HandlerThread(TAG);
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            String id = ids[0];
            for (String candidate : ids) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(candidate);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    id = candidate;
                    break;
                }
            }
            Integer orientation = manager.getCameraCharacteristics(id).get(CameraCharacteristics.SENSOR_ORIENTATION);
            mSensorOrientation = orientation != null ? orientation : 0;
            manager.openCamera(id, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException | RuntimeException e) {
            LogUtils.LOGE(TAG, e);
            mListener.onError();
        }
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            onCameraDeviceOpened(cameraDevice);
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            onCameraDeviceError(cameraDevice, error);
        }
    };

    /**
     * Prepares the recorder for the listener's file and starts the session of preview and recorder.
     */
    protected synchronized void onCameraDeviceOpened(CameraDevice cameraDevice) {
        mCameraDevice = cameraDevice;
        try {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setOutputFile(getFilePath());
            mRecorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
            mRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);
            mRecorder.setVideoSize(VIDEO_WIDTH, VIDEO_HEIGHT);
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setAudioEncodingBitRate(AUDIO_BIT_RATE);
            mRecorder.setAudioSamplingRate(AUDIO_SAMPLING_RATE);
            mRecorder.setOrientationHint(mSensorOrientation);
            mRecorder.prepare();

            SurfaceTexture texture = getSurfaceTexture();
            texture.setDefaultBufferSize(VIDEO_WIDTH, VIDEO_HEIGHT);
            Surface preview = new Surface(texture);
            Surface recording = mRecorder.getSurface();
            mPreviewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            mPreviewBuilder.addTarget(preview);
            mPreviewBuilder.addTarget(recording);
            cameraDevice.createCaptureSession(Arrays.asList(preview, recording), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    synchronized (PlayingRecordCamera2View.this) {
                        mPreviewSession = session;
                        updatePreview();
                        if (mStartRequested) {
                            mStartRequested = false;
                            startRecordingVideo();
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    mListener.onError();
                }
            }, mBackgroundHandler);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
            mListener.onError();
        }
    }

    protected synchronized void onCameraDeviceError(CameraDevice cameraDevice, int error) {
        cameraDevice.close();
        mCameraDevice = null;
        mListener.onError();
    }

    protected synchronized void updatePreview() {
        if (mCameraDevice == null) {
            return;
        }
        try {
            mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            LogUtils.LOGE(TAG, e);
            mListener.onError();
        }
    }

    protected void startRecordingVideo() {
        try {
            CoreUtils.startCaptureInternal();
            mRecorder.start();
        } catch (RuntimeException e) {
            LogUtils.LOGE(TAG, e);
            mListener.onError();
        }
    }

    /**
     * Stops and releases the recorder; whether stopping worked, stopRec tells.
     */
    protected void stopRecordingVideo() {
        if (mRecorder == null) {
            return;
        }
        try {
            mRecorder.stop();
            mStopped = true;
        } catch (RuntimeException e) {
            LogUtils.LOGE(TAG, e);
        }
        mRecorder.reset();
        mRecorder.release();
        mRecorder = null;
    }

    protected void closeCamera() {
        if (mPreviewSession != null) {
            mPreviewSession.close();
            mPreviewSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mBackgroundThread != null) {
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }

    @Override
    public synchronized void startRec() {
        if (mPreviewSession == null) {
            mStartRequested = true;
        } else {
            startRecordingVideo();
        }
    }

    /**
     * Returns false when no file was being written or stopping it failed.
     */
    @Override
    public synchronized boolean stopRec() {
        mStartRequested = false;
        mStopped = false;
        stopRecordingVideo();
        closeCamera();
        return mStopped;
    }
}
