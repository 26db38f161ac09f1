/*
 * Uploads one local file to an S3 bucket through a TransferManager and blocks the calling thread
 * until the transfer ends, returning RESULT_SUCCESS or RESULT_FAILED. The ProgressListener
 * attached to each request writes the outcome into mUploadResult. The upload methods poll every
 * 200 ms until the Upload reports done and that result has been set. Before each transfer, the
 * minimum part size is chosen from the connection type. uploadMovie also turns the transfer
 * percentage into an overall progress fraction reported through CoreUtils.
 */
package jp.co.dalrizo.openrec.service;

import android.content.Context;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManagerConfiguration;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferProgress;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.lang.reflect.Field;

import jp.co.dalrizo.openrec.util.Connectivity;
import jp.co.dalrizo.openrec.util.CoreUtils;
import jp.co.dalrizo.openrec.util.LogUtils;

public class AmazonS3UploadModel

{

	private static final String TAG = "AmazonS3UploadModel";


    // ネットワーク種類別MinimumUploadPartSize
    private static final int MINIMUM_UPLOAD_PART_SIZE_WIFI = 5 * 1024 * 1024; //5mb
    /**
     * 50 * 1024 = 51,200 bytes, used whenever Connectivity does not report Wi-Fi. Wi-Fi uses 5 *
     * 1024 * 1024 = 5,242,880 bytes.
     */
    private static final int MINIMUM_UPLOAD_PART_SIZE_4G = 50 * 1024;       //50kb

    /**
     * Mode decides how uploadMovie scales the transfer percentage. OTHER gets no formula, so the
     * fraction it reports stays at 0.
     */
    public enum Mode{
    	OTHER,
    	GAME,
    	FACE,
    	VOICE,
    }

	//	アップロード結果を受け取るリスナー

	private ProgressListener mListener = new ProgressListener(){

        // Only completed and failed events change the result. Any other event leaves it at
        // RESULT_NONE, and the polling loops keep waiting.
        public void progressChanged(ProgressEvent progressEvent) {

			//	4: 完了
			if(progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE){

				long end = System.currentTimeMillis();		//	時間計測用

				// Time elapsed since mStart, which is reset just before each transfer starts; it
				// is only logged.
				long interval = (end - mStart);

				LogUtils.LOGD(TAG, interval + "ミリ秒");

				LogUtils.LOGD(TAG, "succeed");

				setUploadResult(RESULT_SUCCESS);
			}

        	//	8: 失敗
        	else if(progressEvent.getEventCode() == ProgressEvent.FAILED_EVENT_CODE){

				LogUtils.LOGD(TAG, "failed");

				setUploadResult(RESULT_FAILED);

        	}

        }

	};



	private long mStart = System.currentTimeMillis();

	
	/**
	 * The upload methods return these values; RESULT_NONE means no outcome has arrived yet.
	 */
	public static final int RESULT_FAILED = 0;
	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_SYNTHESIS = 2;
	public static final int RESULT_NONE = -1;

	private int mUploadResult = RESULT_NONE;

	/**
	 * The listener and the polling loop may run on different threads, so all three accessors
	 * synchronize on the instance.
	 */
	private synchronized void setUploadResult(int result){

		mUploadResult = result;

	}

	private synchronized boolean isUploadNone(){

		return (mUploadResult == RESULT_NONE);

	}

	private synchronized int getUploadResult(){

		return mUploadResult;

	}

	//	AmazonS3サーバにサムネイル画像をアップロード
	public int uploadThumbnail(Context context,  TransferManager manager, String bucketName, String path, String savePath) {

		// Resetting first stops a result left from an earlier upload on this instance from ending
		// the wait early.
		setUploadResult(RESULT_NONE);

   		File file = new File(path);
		
		PutObjectRequest request = new PutObjectRequest(bucketName, savePath, file);
		// The listener goes with the request, so that it hears the end of a transfer however quick.
		request.setGeneralProgressListener(mListener);
        TransferManagerConfiguration configuration = new TransferManagerConfiguration();
        // The configuration is set on the manager that was passed in, so it also applies to later
        // transfers through that same manager.
        setMinimumUploadPartSize(context, this, configuration);
        manager.setConfiguration(configuration);

		//	時間計測用

		mStart = System.currentTimeMillis();



		Upload upload;



		try{

			upload = manager.upload(request);

		}

		catch (Exception e) {

			LogUtils.LOGD(TAG, "upload failed... trapping exception");

			e.printStackTrace();

			setUploadResult(RESULT_FAILED);

			// If starting the transfer throws, the method returns at once without polling.
			return RESULT_FAILED;

		}

        // The loop exits only when the upload is done and the listener has stored a completed or
        // failed result.
        while(!upload.isDone() || isUploadNone()){

            // アップロード失敗でもアップロード成功でもない限り, 続ける
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            	LogUtils.LOGE(TAG, e);
            }
            
        }

        return getUploadResult();

	}

	//	AmazonS3サーバに動画をアップロード
	public int uploadMovie(Context context,  TransferManager manager, String bucketName, String path,String savePath,Mode mode, String vidoeId) {

		setUploadResult(RESULT_NONE);

   		File file = new File(path);
		PutObjectRequest request = new PutObjectRequest(bucketName, savePath, file);
		// The listener goes with the request, so that it hears the end of a transfer however quick.
		request.setGeneralProgressListener(mListener);
        TransferManagerConfiguration configuration = new TransferManagerConfiguration();
        setMinimumUploadPartSize(context, this, configuration);
        manager.setConfiguration(configuration);

		//	時間計測用

		mStart = System.currentTimeMillis();

		Upload upload;



		try{

			upload = manager.upload(request);

		}

		catch (Exception e) {

			LogUtils.LOGD(TAG, "upload failed... trapping exception");

			e.printStackTrace();

			setUploadResult(RESULT_FAILED);

			return RESULT_FAILED;

		}

		float prev = 0;
		float percent = 0;
		
        while(!upload.isDone() || isUploadNone()){

        	TransferProgress percentage = upload.getProgress();
        	
        	float current =  (float) percentage.getPercentTransferred();
        	
        	// A report is sent only when progress has risen more than one point since the last
        	// report; otherwise the loop sleeps. For example, going from 10 to 10.8 waits, while
        	// going from 10 to 11.5 reports.
        	if ((current - prev) > 1.0f) {
        		//	ゲームモードの場合
        		if (mode == Mode.GAME) {
        			// Game mode maps 0 to 100 onto 0.49 to 0.99; for example, 50 percent gives (25
        			// + 49) / 100 = 0.74.
        			percent = current / 2 + 49;
        			percent /= 100;
        		}
        		//	FaceMode, VoiceModeの場合
        		else if (mode == Mode.FACE || mode == Mode.VOICE) {
        			// Face and voice modes map 0 to 100 onto 0.24 to 0.49; for example, 50 percent
        			// gives (12.5 + 24) / 100 = 0.365.
        			percent = current / 4 + 24;
        			percent /= 100;
        		}
        		
        		CoreUtils.onVideoUploadProgressed(vidoeId, CoreUtils.VIDEO_TYPE_OPENREC, percent);
        		
        		prev = current;
        	}
        	else {
	            try {
	                Thread.sleep(200);
	            } catch (Exception e) {
	            	LogUtils.LOGE(TAG, e);
	            }
        	}
            
        }

        return getUploadResult();

	}

    /**
     * Wi-Fi gets the 5 MB part size and any other connection gets 50 KB; the size is chosen again
     * before every transfer.
     */
    private static void setMinimumUploadPartSize(Context context, AmazonS3UploadModel target, TransferManagerConfiguration configuration) {
        if (Connectivity.isConnectedWifi(context)) {
            LogUtils.LOGD(TAG, "Wifi connected set setMinimumUploadPartSize 5mb");
            configuration.setMinimumUploadPartSize(MINIMUM_UPLOAD_PART_SIZE_WIFI);
        } else {
            LogUtils.LOGD(TAG, "4G connected set setMinimumUploadPartSize 50kb");
            // デフォルト値をReflectionで変更
            try {
                // This looks up DEFAULT_MINIMUM_UPLOAD_PART_SIZE by reflection and tries to set it
                // to 50 KB. Lookup and access errors are only printed, and the setter call below
                // runs either way.
                Field field =TransferManagerConfiguration.class.getDeclaredField("DEFAULT_MINIMUM_UPLOAD_PART_SIZE");
                field.setAccessible(true);
                field.set(target, MINIMUM_UPLOAD_PART_SIZE_4G);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            configuration.setMinimumUploadPartSize(MINIMUM_UPLOAD_PART_SIZE_4G);
        }

    }
}
