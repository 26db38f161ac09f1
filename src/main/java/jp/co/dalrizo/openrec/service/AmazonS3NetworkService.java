/*
 * Runs trim, upload and retry requests one after another on the IntentService worker thread. Each
 * request starts from a static helper that packs its arguments into Intent extras under a
 * request-type key. onHandleIntent dispatches on that key and logs any exception, so one failing
 * request does not stop the requests queued behind it. Trim state is process-wide: sIsTrim and
 * sIsTrimCanceled, guarded by sLock, let other threads cancel a trim, ask whether one is running,
 * and register TrimListener objects that sendEndTrim calls back. Both flags and the listener list
 * are cleared when a service instance is created and when it is destroyed.
 */
package jp.co.dalrizo.openrec.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.database.UploadTargetsData;
import jp.co.dalrizo.openrec.entity.EditVideoData;
import jp.co.dalrizo.openrec.entity.MovieInfo;
import jp.co.dalrizo.openrec.entity.PostCoreData;
import jp.co.dalrizo.openrec.entity.UserInputData;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LogUtils;

public class AmazonS3NetworkService extends IntentService
{
	private static final String TAG = "AmazonS3NetworkService";

	/**
	 * The static helpers write these extra keys and the handlers read them back; if a key changes
	 * on one side only, the reader gets its default value.
	 */
	private static final String REQUEST_TYPE_KEY = "request_type";
	private static final String REQUEST_TRIM_VIDEO_PATH_KEY = "video_path";
	private static final String REQUEST_TRIM_VIDEO_OUTPUT_PATH_KEY = "video_output_path";
	private static final String REQUEST_TRIM_SUB_VIDEO_PATH_KEY = "sub_video_path";
	private static final String REQUEST_TRIM_SUB_VIDEO_OUTPUT_PATH_KEY = "sub_video_output_path";
	private static final String REQUEST_TRIM_START_TIME_KEY = "start_time";
	private static final String REQUEST_TRIM_END_TIME_KEY = "end_time";
	private static final String REQUEST_RETRY_FROM_NETWORK_KEY = "retry_from_network";
	private static final String POST_CORE_DATA = "post_core_data";
	private static final String USER_INPUT_DATA = "user_input_data";
	private static final String MOVIE_INFO = "movie_info";
	private static final String EDIT_VIDEO_DATA = "edit_video_data";

	/**
	 * NONE is what onHandleIntent reads when the type extra is missing, and no case of its switch
	 * handles it.
	 */
	private static final int REQUEST_TYPE_NONE = 0;
	private static final int REQUEST_TYPE_TRIM = 1;
	private static final int REQUEST_TYPE_UPLOAD = 2;
	private static final int REQUEST_TYPE_RETRY = 3;

    /**
     * These fields are static so that callers without a service instance can query, cancel and
     * listen through the static methods; every read and write of them goes through sLock.
     */
    private static final Object sLock = new Object();
    private static final List<TrimListener> sTrimListenerList = new ArrayList<TrimListener>();

    private static boolean sIsTrim = false;
    private static boolean sIsTrimCanceled = false;

	/**
	 * The upload handler reads these four objects back with getSerializableExtra and casts them,
	 * so each one has to travel as a Serializable extra.
	 */
	public static void upload(Context context, PostCoreData postCoreData, UserInputData userInputData, MovieInfo movieInfo ,EditVideoData editVideoData)
	{
		final Intent intent = new Intent(context, AmazonS3NetworkService.class);
		intent.putExtra(REQUEST_TYPE_KEY, REQUEST_TYPE_UPLOAD);
		intent.putExtra(POST_CORE_DATA, postCoreData);
		intent.putExtra(USER_INPUT_DATA, userInputData);
		intent.putExtra(MOVIE_INFO, movieInfo);
		intent.putExtra(EDIT_VIDEO_DATA, editVideoData);

		context.startService(intent);
	}
	
	/**
	 * Only a trim that is already running gets flagged as canceled. Requests run one at a time, so
	 * this new trim starts after the current one ends, and by then endTrim has reset the flag.
	 */
	public static void requestTrim(Context context, String videoPath, String videoOutputPath, String subVideoPath, String subVideoOutputPath, int startTime, int endTime)
	{
		cancelTrim();

		final Intent intent = new Intent(context, AmazonS3NetworkService.class);
		intent.putExtra(REQUEST_TYPE_KEY, REQUEST_TYPE_TRIM);
		intent.putExtra(REQUEST_TRIM_VIDEO_PATH_KEY, videoPath);
		intent.putExtra(REQUEST_TRIM_VIDEO_OUTPUT_PATH_KEY, videoOutputPath);
		// The sub-video pair is sent only when both paths are non-empty. Otherwise trim reads null
		// for both and passes null on to FileUtils and TrimVideo.
		if (!TextUtils.isEmpty(subVideoPath) && !TextUtils.isEmpty(subVideoOutputPath))
		{
			intent.putExtra(REQUEST_TRIM_SUB_VIDEO_PATH_KEY, subVideoPath);
			intent.putExtra(REQUEST_TRIM_SUB_VIDEO_OUTPUT_PATH_KEY, subVideoOutputPath);
		}
		intent.putExtra(REQUEST_TRIM_START_TIME_KEY, startTime);
		intent.putExtra(REQUEST_TRIM_END_TIME_KEY, endTime);

		context.startService(intent);
	}

	/**
	 * @param retryFromNetwork	retry request from network if set true; if set false, the initial uploading status is reset before retrying
	 */
	public static void retry(Context context, boolean retryFromNetwork)
	{
		final Intent intent = new Intent(context, AmazonS3NetworkService.class);
		intent.putExtra(REQUEST_TYPE_KEY, REQUEST_TYPE_RETRY);
		intent.putExtra(REQUEST_RETRY_FROM_NETWORK_KEY, retryFromNetwork);

		context.startService(intent);
	}

	public AmazonS3NetworkService()
	{
		// IntentService uses this name for its worker thread.
		super(AmazonS3NetworkService.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		LogUtils.LOGD(TAG, "onCreate");
		super.onCreate();
		// A new instance starts with no trim marked active or canceled and no listeners, so state
		// left by an earlier instance in the same process is dropped.
		clearPrefs();
		clearTrimListener();
	}

	@Override
	public void onDestroy()
	{
		// When the queue empties the service is destroyed, and any registered listeners are
		// removed here. A caller has to register again during the next trim.
		clearPrefs();
		clearTrimListener();
		super.onDestroy();
	}

	@Override
	public void onHandleIntent(Intent intent)
	{
		LogUtils.LOGD(TAG, "onHandleIntent");
		int type = intent.getIntExtra(REQUEST_TYPE_KEY, REQUEST_TYPE_NONE);
		switch (type)
		{
		case REQUEST_TYPE_TRIM:
			try
			{
				trim(intent);
			}
			catch (Exception e)
			{
				LogUtils.LOGE(TAG, e);
			}
			break;
		case REQUEST_TYPE_UPLOAD:
            // The priority is set on the worker thread itself, so requests handled after this one
            // on the same thread keep it.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try
			{
                upload(intent);
			}
			catch (Exception e)
			{
				LogUtils.LOGE(TAG, e);
			}
			break;
		case REQUEST_TYPE_RETRY:
			try
			{
				retry(intent);
			}
			catch (Exception e)
			{
				LogUtils.LOGE(TAG, e);
			}
			break;
		}
	}

	private void trim(Intent intent)
	{
		final String videoPath = intent.getStringExtra(REQUEST_TRIM_VIDEO_PATH_KEY);
		final String videoOutputPath = intent.getStringExtra(REQUEST_TRIM_VIDEO_OUTPUT_PATH_KEY);
		final String subVideoPath = intent.getStringExtra(REQUEST_TRIM_SUB_VIDEO_PATH_KEY);
		final String subVideoOutputPath = intent.getStringExtra(REQUEST_TRIM_SUB_VIDEO_OUTPUT_PATH_KEY);
		// -1 is only the fallback for a missing extra; requestTrim always puts both times.
		final int startTime = intent.getIntExtra(REQUEST_TRIM_START_TIME_KEY, -1);
		final int endTime = intent.getIntExtra(REQUEST_TRIM_END_TIME_KEY, -1);

		// trim開始前に、以前のトリミング出力を削除する
		FileUtils.removeFiles(videoOutputPath);
		FileUtils.removeFiles(subVideoOutputPath);
		
		// The trim is marked active before the cancel check, so a cancelTrim that arrives from
		// here on sets the flag that isTrimCanceled reads.
		startTrim();
		try
		{
			// An early return skips TrimVideo.trim, but the previous outputs have already been
			// deleted by this point.
			if (isTrimCanceled()) return;
			TrimVideo.trim(videoPath, videoOutputPath, subVideoPath, subVideoOutputPath, startTime, endTime);
		}
		finally
		{
			// Clears both flags, also after a cancel or an exception, so the next trim starts
			// uncanceled.
			endTrim();
		}
	}

	private void upload(Intent intent)
	{
		final Context context = getApplicationContext();
		// A missing extra yields null, and the cast passes that null on to UploadVideo.upload.
		final PostCoreData postCoreData = (PostCoreData) intent.getSerializableExtra(POST_CORE_DATA);
		final UserInputData userInputData = (UserInputData) intent.getSerializableExtra(USER_INPUT_DATA);
		final MovieInfo movieInfo = (MovieInfo) intent.getSerializableExtra(MOVIE_INFO);
		final EditVideoData editVideoData = (EditVideoData) intent.getSerializableExtra(EDIT_VIDEO_DATA);

		LogUtils.LOGD(TAG, "starts uploadProcedure");
		UploadVideo.upload(context, postCoreData, userInputData, movieInfo, editVideoData);
	}

	private void retry(Intent intent)
	{
		final Context context = getApplicationContext();
		final DbManager db = DbManager.getInstance(context);
		// Retry works only from the rows stored in the database, not from intent data. If there
		// are no rows, nothing is sent.
		final List<UploadTargetsData> dataList = db.getUploadTargetsDataList();
		if (dataList.size() > 0)
		{
			// When the extra is missing this defaults to true, which keeps the stored statuses
			// unchanged.
			final boolean isFromNetwork = intent.getBooleanExtra(REQUEST_RETRY_FROM_NETWORK_KEY, true);
			if (!isFromNetwork)
			{
				// Reset initial uploading status
				for (UploadTargetsData data : dataList)
				{
					// Each row is saved before RetryUploadService.retry receives the same list
					// objects, so both the database and the list it gets hold WAIT.
					data.initial_uploading_status = UploadTargetsData.INITIAL_UPLOADING_STATE_WAIT;
					db.updateUploadTargets(data);
				}
			}
			RetryUploadService.retry(context, dataList);
		}
	}

    /**
     * Cancel trim processing
     */
    public static void cancelTrim()
    {
        if (sLock == null) return;
        synchronized (sLock)
        {
            // Canceling while idle does nothing, so the cancel flag cannot carry over into a trim
            // that starts later.
            if (sIsTrim)
            {
                sIsTrimCanceled = true;
            }
        }
    }

    /**
     * If trim is idle, returns false<br />
     * If trim is active, returns true
     */
    public static boolean addTrimListener(TrimListener l)
    {
        // A false result means no trim is running, so no endTrim call will come for this
        // registration. The equals-based indexOf check stops a listener from being added twice,
        // yet still returns true when it is already there.
        if (sLock == null) return false;
        if (sTrimListenerList == null) return false;
        boolean isRet = false;
        synchronized (sLock)
        {
            if (sIsTrim)
            {
                int index = sTrimListenerList.indexOf(l);
                if (index < 0)
                {
                    sTrimListenerList.add(l);
                }
                isRet = true;
            }
        }
        return isRet;
    }

    /**
     * Remove from trim listener
     */
    public static void removeTrimListener(TrimListener l)
    {
        if (sLock == null) return;
        if (sTrimListenerList == null) return;
        synchronized (sLock)
        {
            // Removal matches by equals; removing a listener that isn't in the list changes
            // nothing.
            sTrimListenerList.remove(l);
        }
    }

    private void startTrim()
    {
        synchronized (sLock)
        {
            sIsTrim = true;
        }
    }

    private void endTrim()
    {
        synchronized (sLock)
        {
            // Resetting the cancel flag together with the active flag keeps a cancel aimed at this
            // trim from affecting the next one.
            sIsTrim = false;
            sIsTrimCanceled = false;
        }
    }

    /**
     * During trim, returns true
     */
    public static boolean isTrimActive()
    {
        if (sLock == null) return false;
        synchronized (sLock)
        {
            return sIsTrim;
        }
    }

    /**
     * Trim is canceled, returns true
     */
    public static boolean isTrimCanceled()
    {
        if (sLock == null) return false;
        synchronized (sLock)
        {
            return sIsTrimCanceled;
        }
    }

    /**
     * Resets both trim flags while holding sLock, the same lock the cancel and query methods use.
     */
    private static void clearPrefs()
    {
        if (sLock == null)
        {
        	clearPrefsInternal();
        }
        else
        {
	        synchronized (sLock)
	        {
	        	clearPrefsInternal();
	        }
        }
    }
    
    private static void clearPrefsInternal()
    {
    	sIsTrim = false;
    	sIsTrimCanceled = false;
    }

    /**
     * Clear of trim listener
     */
    public static void clearTrimListener()
    {
        if (sLock == null) return;
        if (sTrimListenerList == null) return;
        synchronized (sLock)
        {
        	sTrimListenerList.clear();
        }
    }

    /**
     * Send end trim result
     */
    public static void sendEndTrim(int result)
    {
        if (sLock == null) return;
        if (sTrimListenerList == null) return;
        synchronized (sLock)
        {
            // Listeners are called while sLock is held, on the thread that calls sendEndTrim. If
            // one listener throws, the exception is logged and the rest are still called.
            // Listeners remain registered after the call.
            for (TrimListener l : sTrimListenerList)
            {
                try
                {
                    l.endTrim(result);
                }
                catch (Exception e)
                {
                	LogUtils.LOGE(TAG, e);
                }
            }
        }
    }

	/**
	 * Receives the same int that was passed to sendEndTrim.
	 */
	public interface TrimListener
	{
		public void endTrim(int result);
	}
}
