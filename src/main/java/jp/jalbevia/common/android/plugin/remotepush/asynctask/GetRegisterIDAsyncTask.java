/*
 * Runs GCM registration off the main thread and hands the result to the listener on the main
 * thread. doInBackground calls register with the project id, and onPostExecute passes its return
 * value, the ID or the failure value, straight to the listener.
 */
package jp.jalbevia.common.android.plugin.remotepush.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.jalbevia.common.android.plugin.remotepush.toolbox.Util;

/**
 * GCMにプロジェクトIDで登録し、レジストレーションIDをリスナーに返すタスク
 * 登録できなかったときは空文字を返す
 */
public class GetRegisterIDAsyncTask extends AsyncTask<Void, Void, String> {

	private static final String TAG = GetRegisterIDAsyncTask.class.getSimpleName();

	public interface IGetRegisterIDListener {
		void OnPostGetRegisterID(String registerID);
	}

	private final Context mContext;
	private final String mProjectID;
	private final IGetRegisterIDListener mListener;

	public GetRegisterIDAsyncTask(Context context, String projectID, IGetRegisterIDListener listener) {
		mContext = context;
		mProjectID = projectID;
		mListener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			// register blocks on the network, which is why it runs in doInBackground.
			return GoogleCloudMessaging.getInstance(mContext).register(mProjectID);
		} catch(IOException e) {
			Util.d(TAG, "doInBackground", e.toString());
			return "";
		}
	}

	@Override
	protected void onPostExecute(String registerID) {
		// onPostExecute runs on the main thread, so the listener may update the UI. The listener
		// must be non-null.
		mListener.OnPostGetRegisterID(registerID);
	}
}
