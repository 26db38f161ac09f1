/*
 * Records microphone audio as AAC in an MPEG-4 file, keeping one MediaRecorder at a time.
 * prepareRec stops and releases any earlier recorder before configuring and preparing a new one,
 * wrapping failures in RecordException; startRec(path) prepares at once but starts later on the
 * Handler's thread. stopRec always releases the recorder and returns false when stop failed or no
 * recorder existed.
 */
package jp.co.dalrizo.openrec.recorder;

import android.media.MediaRecorder;
import android.os.Handler;

import jp.co.dalrizo.openrec.util.CoreUtils;
import jp.co.dalrizo.openrec.util.LogUtils;

public class VoiceRecorder {

	public static final int AUDIO_BIT_RATE = 64 * 1024;
	public static final int AUDIO_SAMPLING_RATE = 22050;

	private MediaRecorder mRecorder;

	private Handler mHandler = null;

	private static final String TAG = VoiceRecorder.class.getSimpleName();

	public VoiceRecorder() {
		mHandler = new Handler();
	}

	public void startRec(String filePath) throws Exception {
		prepareRec(filePath);
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
                CoreUtils.startCaptureInternal();
				mRecorder.start();
			}
		});
	}

	public void prepareRec(String filePath) throws RecordException {
		stopRec();

		mRecorder = new MediaRecorder();
		// MediaRecorder needs the source before the output format and the format before the
		// encoder, with prepare last.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setAudioSamplingRate(AUDIO_SAMPLING_RATE);
		mRecorder.setAudioEncodingBitRate(AUDIO_BIT_RATE);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		mRecorder.setOutputFile(filePath);

		try {
			mRecorder.prepare();
		} catch (Throwable t) {
			LogUtils.LOGE(TAG, t.getMessage());
			throw new RecordException(t);
		}
	}

	public void startRec() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mRecorder.start();
			}
		});
	}

	public void pauseRec(String nextFilePath) throws RecordException {
		prepareRec(nextFilePath);
	}

	public boolean stopRec() {
		boolean result = true;

		if (mRecorder != null) {
			try {
				// The recorder is reset and released in the finally even when stop throws, so the
				// next prepareRec starts fresh.
				mRecorder.stop();
			} catch (RuntimeException re) {
				re.printStackTrace();
				result = false;
			} finally {
			    mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
			}
		} else {
			result = false;
		}

		return result;
	}
}
