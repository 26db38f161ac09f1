/*
 * Handles each push intent on the IntentService worker thread. A notification is built from the
 * intent extras, but only when a "message" extra is present. The large icon and the banner are
 * downloaded from URLs through Util. The notification is posted only while the app is not in the
 * foreground. An optional sound from the raw resources is played whenever a builder was made, even
 * when the notification itself is skipped. The receiver's wakeful hand-off is then completed.
 */
package jp.jalbevia.common.android.plugin.remotepush.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.WindowManager;

import jp.jalbevia.common.android.plugin.remotepush.data.ListenerData;
import jp.jalbevia.common.android.plugin.remotepush.receiver.GCMBroadcastReceiver;
import jp.jalbevia.common.android.plugin.remotepush.toolbox.Util;

/**
 * Google Cloud Messagingからの通知を受け取りNotificationを表示するサービスクラス
 * IntentServiceを継承する
 * 
 *
 */
public class GCMIntentService extends IntentService {

	private static final String TAG = GCMIntentService.class.getSimpleName();
	private static final int NOTIFICATION_ID = 1;

	/**
	 * コンストラクター
	 */
	public GCMIntentService() {
		super("GcmIntentService");
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Util.d(TAG, "onHandleIntent intent:" + intent);
		NotificationCompat.Builder builder = makeNotificationCompatBuilder(intent);
		if(builder != null) {
			showNotification(builder);
			// getExtras() is non-null here, because a builder only exists when the bundle was
			// present.
			playSound(intent.getExtras().getString("sound_file_name"));
		}
		// This runs on every path, including when no notification was built, so the wakeful
		// hand-off always finishes.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	private NotificationCompat.Builder makeNotificationCompatBuilder(Intent intent) {
		Bundle bundle = intent.getExtras();
		NotificationCompat.Builder builder = null;

		if(bundle != null) {
			String message = bundle.getString("message");
			String iconURL = bundle.getString("icon");
			String contentTitle = bundle.getString("contenttitle");
			String contentText = bundle.getString("contenttext");
			String bannerURL = bundle.getString("banner");
			String soundFileName = bundle.getString("sound_file_name");
			String lights = bundle.getString("lights");

			Util.d(TAG, "makeNotificationCompatBuilder", "bundle:" + bundle);
			Util.d(TAG, "makeNotificationCompatBuilder", 
					"message:" + message,
					"iconURL:" + iconURL,
					"contentTitle:" + contentTitle,
					"contentText:" + contentText,
					"bannerURL:" + bannerURL,
					"soundFileName:" + soundFileName,
					"lights:" + lights);

			// "message" serves only as the ticker and as the gate for building; the title and text
			// come from separate keys.
			if(message != null) {
				builder = new NotificationCompat.Builder(this)
				.setSmallIcon(getResourceID("notification_icon", "drawable"))
				.setTicker(message)
				.setContentText(contentText)
				.setAutoCancel(true)
				.setLargeIcon(getLargeIcon(iconURL))
				.setDefaults(getDefaults(lights, soundFileName))
				.setContentTitle(getContentTitle(contentTitle));
				// A banner that fails to download (null) is skipped. Otherwise it is passed to
				// Util.bitmapResize with the display width and 400, then shown as a big picture.
				if(hasValue(bannerURL)) {
					Bitmap banner = Util.getBitmapFromURL(bannerURL);
					if(banner != null) {
						banner = Util.bitmapResize(banner, getDisplayWidth(), 400);
						builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(banner));
					}
				}
			}
		}

		return builder;
	}

	private String getContentTitle(String contentTitle) {
		// A null or empty title falls back to the app_name string resource.
		return !hasValue(contentTitle) ? getString(getResourceID("app_name", "string")) : contentTitle;
	}
	

	/**
	 * Returns 0 when no resource of that name and type exists.
	 */
	private int getResourceID(String resourceName, String resourceType) {
		// プロジェクトのリソースからリソースIDを取得
		return getResources().getIdentifier(resourceName, resourceType, getPackageName());
	}
	
	private int getDefaults(String lights, String soundFileName) {
		// Vibration is always on. DEFAULT_SOUND is added when the ringer is not normal or the
		// custom sound id is below 1. For example, "chime.mp3" with a res/raw/chime resource and a
		// normal ringer gives an id above 0, so only the custom sound from playSound is heard.
		int defaults = Notification.DEFAULT_VIBRATE;
		// 独自サウンドを再生できない場合は既定のサウンドを使う
		if(!isPossibleToPlaySound() || getSoundResourceID(soundFileName) < 1) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		// Lights are enabled only for the exact value "1".
		if(hasValue(lights) && lights.equals("1")) {
			defaults |= Notification.DEFAULT_LIGHTS;
		}
		return defaults;
	}
	
	private Bitmap getLargeIcon(String iconURL) {
		Bitmap bitmap = null;
		// A given URL is downloaded and resized to 100x100; without one, the app_icon drawable is
		// used.
		if(hasValue(iconURL)) {
			bitmap = Util.getBitmapFromURL(iconURL);
			bitmap = Util.bitmapResize(bitmap, 100, 100);
		} else {
			bitmap = BitmapFactory.decodeResource(
					getResources(),
					getResourceID("app_icon", "drawable"));
		}
		return bitmap;
	}
	
	private void showNotification(NotificationCompat.Builder builder) {
		if(builder != null) {
			// In the foreground nothing is posted. Tapping a posted notification opens the
			// package's launch activity.
			if(!ListenerData.isForeground()) {
				Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
				builder.setContentIntent(pendingIntent);
				NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				// The fixed id 1 makes each new notification replace the previous one.
				notificationManager.notify(NOTIFICATION_ID, builder.build());
			}
		}
	}
	
	private int getDisplayWidth() {
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getWidth();
	}
	
	private boolean hasValue(String string) {
		return string != null && string.length() > 0;
	}
	
	
	private void playSound(String soundFileName) {
		Util.d(TAG, "playSound", "soundFileName:" + soundFileName);
		// This gate matches getDefaults, so the custom sound plays only in the cases where the
		// default sound was left out.
		if(isPossibleToPlaySound() && !Util.isEmpty(soundFileName)) {

			int soundResourceID = getSoundResourceID(soundFileName);
			Util.d(TAG, "playSound", "soundResourceID:" + soundResourceID);

			if(soundResourceID >= 1) {
				// The player is released once the sound has played.
				MediaPlayer mediaPlayer = MediaPlayer.create(this, soundResourceID);
				// The player is released once the sound has played.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mediaPlayer.start();
			}
		}
	}
	
	private int getSoundResourceID(String soundFileName) {

		// The result is -1 for an empty name and 0 when getIdentifier finds no raw resource. Any
		// exception is swallowed, which leaves -1.
		int resourceID = -1;
		if(!Util.isEmpty(soundFileName)) {
			String tempSoundFileName = soundFileName;
			if(soundFileName.indexOf(".mp3") != -1) {
				// replace removes every ".mp3" occurrence, so "alert.mp3" is looked up as the raw
				// resource "alert".
				tempSoundFileName = soundFileName.replace(".mp3", "");
			}

			try {
				resourceID = getResources().getIdentifier(tempSoundFileName, "raw", getPackageName());
			} catch(Exception e) {}
		}
		return resourceID;
	}
	
	private boolean isPossibleToPlaySound() {
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Silent and vibrate modes both count as unable to play sound.
		return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}
}
