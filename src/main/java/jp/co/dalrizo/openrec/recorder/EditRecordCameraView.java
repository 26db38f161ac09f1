/*
 * Legacy-camera counterpart of the edit recorder view, built on PlayingRecordCameraView. Readiness
 * hinges on mCameraPreviewSize. Until a preview size exists, prepareRec only parks the listener,
 * and updateCamera later calls updateRecorder and answers that listener once. Once a size exists,
 * prepareRec calls updateRecorder immediately and reports success or error. Pausing stops, resets
 * and releases the current recorder, nulls it, and then calls updateRecorder again.
 */
package jp.co.dalrizo.openrec.recorder;

import android.content.Context;
import android.widget.FrameLayout;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.util.LogUtils;

public class EditRecordCameraView extends PlayingRecordCameraView
{
    private static final String TAG = EditRecordCameraView.class.getName();
    /**
     * Listener parked while no preview size is known. updateCamera takes it and clears it.
     */
    private RecordPreparedListener mRecordPreparedListener = null;

    private EditRecordCameraView(final Context context, final RecordingCameraListener recordingCameraListener)
    {
        super(context, recordingCameraListener);
    }

    public static EditRecordCameraView setCameraPreview(final FrameLayout frameLayout, final RecordingCameraListener recordingCameraListener)
    {
        final Context context = frameLayout.getContext();
        final int padding = (int) context.getResources().getDimension(R.dimen.openrec_face_camera_padding_size);
        frameLayout.setPadding(padding, padding, padding, padding);
        EditRecordCameraView view = new EditRecordCameraView(context, recordingCameraListener);
        final int size = view.getPreviewSize(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
        frameLayout.addView(view, layoutParams);
        return view;
    }

    @Override
    public synchronized void startRec() throws Exception
    {
        // Without a preview size the call does nothing, so starting before the camera is
        // configured is skipped without an error.
        if (mCameraPreviewSize != null)
        {
            mRecorder.start();
        }
    }

    @Override
    protected void startRecInternal() throws Exception
    {
        // Unlike startRec, this has no preview-size guard, so mRecorder must already exist when it
        // runs.
        mRecorder.start();
    }

    @Override
    public synchronized void prepareRec(final RecordPreparedListener recordPreparedListener)
    {
        if (mCameraPreviewSize == null)
        {
            this.mRecordPreparedListener = recordPreparedListener;
            return;
        }
        // A failure in updateRecorder is logged and turned into an error callback rather than
        // thrown, so the listener gets one answer on this path.
        boolean isSuccess = true;
        try
        {
            updateRecorder();
        }
        catch (Exception e)
        {
            LogUtils.LOGE(TAG, e);
            isSuccess = false;
        }
        if (isSuccess)
        {
            sendOnPrepared(recordPreparedListener);
        }
        else
        {
            sendOnError(recordPreparedListener);
        }
    }

    @Override
    public synchronized void pauseRec()
    {
        if (mRecorder == null)
        {
            return;
        }
        try
        {
            // MediaRecorder.stop can throw, for example when no valid data was recorded. The
            // finally block still resets and releases the recorder and nulls the field.
            mRecorder.stop();
        }
        catch (Exception e)
        {
            LogUtils.LOGE(TAG, e);
        }
        finally
        {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
        try
        {
            // A new recorder is set up after the old one is gone. A failure here is only logged,
            // since pausing has no listener to notify.
            updateRecorder();
        }
        catch (Exception e)
        {
            LogUtils.LOGE(TAG, e);
        }
    }

    @Override
    protected synchronized void updateCamera()
    {
        super.updateCamera();
        if (mRecordPreparedListener != null)
        {
            // The listener is copied and the field cleared before updateRecorder runs. A later
            // updateCamera call then finds nothing pending and does not answer it twice.
            RecordPreparedListener recordPreparedListenerHolder = mRecordPreparedListener;
            mRecordPreparedListener = null;
            boolean isSuccess = true;
            try
            {
                updateRecorder();
            }
            catch (Exception e)
            {
                LogUtils.LOGE(TAG, e);
                isSuccess = false;
            }
            if (isSuccess)
            {
                sendOnPrepared(recordPreparedListenerHolder);
            }
            else
            {
                sendOnError(recordPreparedListenerHolder);
            }
        }
    }
}
