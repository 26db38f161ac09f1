/*
 * Tests the Twitter invitation plugin. Without a stored token it signs in through the browser; it
 * pages and caches followers, direct-messages picked followers or tweets when none are picked, and
 * reports errors to the Unity object named Twitter. TwitterApi is a host fake whose followers,
 * tokens, direct messages and statuses the tests set and read. invite and send wrap the flow: the
 * game's request opens a picker dialog, and the send button triggers the reply the test waits for.
 */
package jp.jalbevia.common.android.plugin.invitation.twitter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import jp.jalbevia.common.android.activity.GameActivity;
import jp.jalbevia.common.android.util.PreferencesUtil;
import jp.soldatra.kaminote.host.Device;
import jp.soldatra.kaminote.host.TwitterApi;
import twitter4j.TwitterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TwitterPluginTest {

	private final Device device = new Device();
	private GameActivity activity;

	@Before
	public void start() throws Exception {
		TwitterApi.reset();
		UnityPlayer.messages.clear();
		activity = device.launch(GameActivity.class, new Intent(Intent.ACTION_MAIN));
		// The plug-in's statics outlive a test's activity and app data: start them afresh, but keep
		// twitter4j's one Twitter, whose consumer can be set only once.
		field(TwitterPlugin.class, "sCallback").set(null, null);
		// getInstance may return the instance from an earlier test, so its context is pointed at
		// this activity and its tokens and user are cleared.
		TwitterManager manager = TwitterManager.getInstance(activity);
		field(TwitterManager.class, "sContext").set(null, activity);
		for (String name : new String[] {"requestToken", "accessToken", "myUser"}) {
			field(TwitterManager.class, name).set(manager, null);
		}
		// Once the shared Twitter exists, its access token is removed so the next request starts
		// signed out.
		if (field(TwitterManager.class, "twitter").get(manager) != null) {
			TwitterFactory.getSingleton().setOAuthAccessToken(null);
		}
		TwitterPlugin.setTwitterListenerGameObject("Twitter");
	}

	@After
	public void stop() {
		device.close();
	}

	private static Field field(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}


	/** The game asks to invite; returns the picker once it shows. */
	private Dialog invite(String message) {
		TwitterPlugin.sendDirectMessageToFollower(message);
		// Waits up to 10 s for the picker, which may come only after browser sign-in and follower
		// loading.
		device.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Lets the list fill before tests read its children.
		device.run(100);
		return dialog;
	}

	private ListView followers(Dialog dialog) {
		// Views are found by resource name, looking up their ids at run time.
		return dialog.findViewById(activity.getResources().getIdentifier("invitation_list_view", "id", activity.getPackageName()));
	}

	/** Taps the send button, and waits for the game to hear of it. */
	private String send(Dialog dialog) {
		// The message count before the tap, so the wait below returns the reply to this send and
		// not an earlier message.
		int sent = UnityPlayer.messages.size();
		dialog.findViewById(activity.getResources().getIdentifier("send_button", "id", activity.getPackageName())).performClick();
		device.until(() -> UnityPlayer.messages.size() > sent, 10000);
		return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
	}

	@Test
	public void withoutATokenTheBrowserSignsInAndTheTokenIsStored() {
		TwitterApi.follower(101, "Aki", "");
		invite("hi");

		String token = PreferencesUtil.loadPreferences("TWITTER_PREF_KEY_ACCESS_TOKEN", "");
		assertEquals(TwitterApi.accessTokens.get(token), PreferencesUtil.loadPreferences("TWITTER_PREF_KEY_ACCESS_TOKEN_SECRET", ""));
		// Exactly one access token was issued, and its secret is the one stored.
		assertEquals(1, TwitterApi.accessTokens.size());
		assertEquals(List.of("Twitter.OnChangeVisibleProgress(1)", "Twitter.OnChangeVisibleProgress(1)",
				"Twitter.OnChangeVisibleProgress(0)"), UnityPlayer.messages);
		// No intent was left unhandled during sign-in.
		assertTrue(device.unhandled.isEmpty());
	}

	@Test
	public void followersArePagedInCachedAndReadFromTheCacheNextRun() {
		// 201 followers, for checking that paging and the cache keep every one.
		for (int i = 1; i <= 201; i++) {
			TwitterApi.follower(100 + i, "Follower " + i, "");
		}
		Dialog dialog = invite("hi");
		assertEquals(201, followers(dialog).getCount());
		dialog.dismiss();

		// With the fake's followers gone, the second run's 201 can come only from the cache.
		TwitterApi.followers.clear();
		assertEquals(201, followers(invite("hi")).getCount());
	}

	@Test
	public void aFollowerWhoFollowsLaterIsFetchedFromTheSavedPageNextRun() {
		for (int i = 1; i <= 201; i++) {
			TwitterApi.follower(100 + i, "Follower " + i, "");
		}
		invite("hi").dismiss();
		// Added after the first run; the second run must fetch it on top of the cached 201 to
		// reach 202.
		TwitterApi.follower(400, "Late", "");
		assertEquals(202, followers(invite("hi")).getCount());
	}

	@Test
	public void picksGetDirectMessagesAndNoPickTweets() {
		TwitterApi.follower(101, "Aki", "");
		TwitterApi.follower(102, "Ben", "");
		TwitterApi.follower(103, "Chie", "");
		Dialog dialog = invite("Come and play");
		// Picking rows 0 and 2 selects ids 101 and 103, the two that get the message.
		followers(dialog).getChildAt(0).performClick();
		followers(dialog).getChildAt(2).performClick();
		assertEquals("Twitter.OnCompleteSendDirectMessageToFollower()", send(dialog));
		assertEquals(List.of("101: Come and play", "103: Come and play"), TwitterApi.directMessages);

		// Nobody is picked in the second picker, so the message is posted as a status.
		assertEquals("Twitter.OnCompleteSendDirectMessageToFollower()", send(invite("Play with us")));
		assertEquals(List.of("Play with us"), TwitterApi.statuses);
	}

	@Test
	public void aRefusedDirectMessageGivesError6() {
		TwitterApi.follower(101, "Aki", "");
		Dialog dialog = invite("hi");
		// Clearing the followers after the picker opens makes the fake refuse the direct message.
		TwitterApi.followers.clear();
		followers(dialog).getChildAt(0).performClick();
		assertEquals("Twitter.OnErrorSendDirectMessageToFollower(6##TF##It failed to send direct message)", send(dialog));
	}

	@Test
	public void withoutNetworkTheGameGetsError1() {
		// Without an active network, the plugin fails at once with error 1 and opens no picker.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TwitterPlugin.sendDirectMessageToFollower("hi");
		assertEquals(List.of("Twitter.OnChangeVisibleProgress(0)",
				"Twitter.OnErrorSendDirectMessageToFollower(1##TF##Please connect to the network)"), UnityPlayer.messages);
	}
}
