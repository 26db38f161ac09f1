/*
 * Drives the push plug-in inside a launched GameActivity and checks what reaches the game's
 * listener object and the status bar. Each test starts with an empty UnityPlayer message list and
 * "Push" as the listener, so every expected message reads "Push.Method(arg)". Registration is
 * tried once on the calling thread and once from a separate thread while Play Services reports an
 * update is needed. Push messages go through Device.push, which waits for the receiver's wake lock
 * before returning. stop() puts the static Play Services status back before closing the device.
 */
package jp.jalbevia.common.android.plugin.remotepush;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;
import java.util.Map;

import jp.jalbevia.common.android.activity.GameActivity;
import jp.soldatra.kaminote.R;
import jp.soldatra.kaminote.host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemotePushNotificationPluginTest {

	private final Device device = new Device();

	@Before
	public void start() {
		device.launch(GameActivity.class, new Intent(Intent.ACTION_MAIN));
		// Launching can itself send messages, and the list is static across tests, so it is
		// emptied after launch for the exact-list assertions below.
		UnityPlayer.messages.clear();
		RemotePushNotificationPlugin.setListenerGameObject("Push");
	}

	@After
	public void stop() {
		// The status is a static that outlives the test; without this reset the update-required
		// case would leak into later tests.
		GooglePlayServicesUtil.status = ConnectionResult.SUCCESS;
		device.close();
	}

	/**
	 * Every notification the app has posted so far, as Robolectric's NotificationManager shadow
	 * holds them.
	 */
	private List<Notification> shown() {
		return shadowOf((NotificationManager) device.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void registrationIdGoesToTheListener() throws Exception {
		RemotePushNotificationPlugin.getRegisterID();
		// Registration ends in the background, so the device runs in 50 ms steps until the first
		// message arrives, giving up after 100 steps, about 5 s.
		for (int i = 0; i < 100 && UnityPlayer.messages.isEmpty(); i++) {
			device.run(50);
		}
		// The expected id comes from a second register call with the same project id, so the
		// assertion holds only while both calls give the same id.
		String id = GoogleCloudMessaging.getInstance(device.app()).register(device.app().getString(R.string.remote_project_id));
		assertEquals(List.of("Push.OnPostGetRegisterID(" + id + ")"), UnityPlayer.messages);
	}

	@Test
	public void outdatedPlayServicesAskedFromTheGameThreadPromptTheUser() throws Exception {
		GooglePlayServicesUtil.status = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
		// The call is made off the main thread; join waits for it, then settle runs whatever it
		// posted to the main looper, such as the dialog.
		Thread game = new Thread(RemotePushNotificationPlugin::getRegisterID);
		game.start();
		game.join();
		device.settle();
		assertEquals("Google Play services error 2", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// Even when Play Services fails, the listener is still called, with an empty argument.
		assertEquals(List.of("Push.OnPostGetRegisterID()"), UnityPlayer.messages);
	}

	@Test
	public void messageInTheBackgroundIsShownWithItsTitleOrTheAppName() {
		RemotePushNotificationPlugin.setIsForeground("0");
		device.push(Map.of("message", "Hi", "contenttitle", "Event", "contenttext", "Starts now"));
		Notification notification = shown().get(0);
		assertEquals("Event", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Starts now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Without contenttitle the title falls back to the app's label, and this message replaces
		// the earlier notification instead of adding one, so the count stays 1.
		device.push(Map.of("message", "Again", "contenttext", "No title"));
		assertEquals(1, shown().size());
		notification = shown().get(0);
		assertEquals("kaminote", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("No title", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void messageInTheForegroundIsNotShown() {
		RemotePushNotificationPlugin.setIsForeground("1");
		device.push(Map.of("message", "Hi", "contenttitle", "Event", "contenttext", "Starts now"));
		// Even with nothing to show, the receiver must have let go of its wake lock.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shown().isEmpty());
	}
}
