/*
 * Camera2 face-camera preview that adds a deferred "prepared" notification on top of
 * PlayingRecordCamera2View. A caller asks for readiness through prepareRec. If a recorder already
 * exists, the caller is answered at once. Otherwise the listener is stored and answered later, by
 * the camera-open or camera-error callback or when updatePreview re-issues the repeating preview
 * request. The methods that read or write the stored listener are synchronized on the view, so
 * prepareRec and the callbacks do not interleave. Pausing stops recording, closes the camera and
 * reopens it at the view's current size.
 */
package jp.co.dalrizo.openrec.recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.widget.FrameLayout;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.util.LogUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class EditRecordCamera2View extends PlayingRecordCamera2View
{
    private static final String TAG = EditRecordCamera2View.class.getName();
    /**
     * Listener waiting for the camera to become ready, or null when nothing is pending. The open
     * and error callbacks clear it after answering, while updatePreview leaves it in place.
     */
    private RecordPreparedListener mRecordPreparedListener = null;

    private EditRecordCamera2View(final Context context, final RecordingCameraListener recordingCameraListener)
    {
        super(context, recordingCameraListener);
    }

    /**
     * Pads the host layout by the face-camera dimension, then adds a square view whose side is
     * getPreviewSize's result. The constructor is private, so every instance is made here.
     */
    public static EditRecordCamera2View setCameraPreview(final FrameLayout frameLayout, final RecordingCameraListener recordingCameraListener)
    {
        final Context context = frameLayout.getContext();
        final int padding = (int) context.getResources().getDimension(R.dimen.openrec_face_camera_padding_size);
        frameLayout.setPadding(padding, padding, padding, padding);
        EditRecordCamera2View view = new EditRecordCamera2View(context, recordingCameraListener);
        final int size = view.getPreviewSize(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
        frameLayout.addView(view, layoutParams);
        return view;
    }

    @Override
    public synchronized void prepareRec(final RecordPreparedListener recordPreparedListener)
    {
        // A recorder already exists, so the caller is answered immediately and the listener is not
        // stored.
        if (mRecorder != null)
        {
            sendOnPrepared(recordPreparedListener);
            return;
        }
        mRecordPreparedListener = recordPreparedListener;
    }

    @Override
    protected synchronized void updatePreview()
    {
        // With no open device there is nothing to configure, and the stored listener waits for a
        // later callback.
        if (mCameraDevice == null)
        {
            return;
        }
        try
        {
            // Auto control and continuous-picture autofocus are set on the builder before each
            // rebuild, so every repeating request keeps the same focus behavior.
            mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
            sendOnPrepared(mRecordPreparedListener);
        }
        catch (CameraAccessException e)
        {
            LogUtils.LOGE(TAG, e);
            sendOnError(mRecordPreparedListener);
        }
    }

    @Override
    protected void startRecordingVideo()
    {
        // Without a recorder, starting is a silent no-op, and a start in the wrong state is only
        // logged with no listener notified.
        if (mRecorder == null)
        {
            return;
        }
        try
        {
            mRecorder.start();
        }
        catch (IllegalStateException e)
        {
            LogUtils.LOGE(TAG, e);
        }
    }

    @Override
    public synchronized void pauseRec()
    {
        // Recording is stopped before the camera closes, and the camera is then reopened with the
        // view's current width and height.
        stopRecordingVideo();
        closeCamera();
        openCamera(getWidth(), getHeight());
    }

    @Override
    protected synchronized void onCameraDeviceOpened(final CameraDevice cameraDevice)
    {
        // Parent handling runs before the listener is told the camera is ready. Clearing the field
        // afterwards means this callback answers it only once.
        super.onCameraDeviceOpened(cameraDevice);
        sendOnPrepared(mRecordPreparedListener);
        mRecordPreparedListener = null;
    }

    @Override
    protected synchronized void onCameraDeviceError(final CameraDevice cameraDevice, final int error)
    {
        // Same pattern as the open callback, but the stored listener receives an error instead.
        super.onCameraDeviceError(cameraDevice, error);
        sendOnError(mRecordPreparedListener);
        mRecordPreparedListener = null;
    }
}
