/*
 * Checks how the game activity routes incoming links and activity results to registered plugin
 * callbacks. The private Plugin claims one request code and one link prefix, and records what
 * reaches it. Each test can therefore see which callback got a call, and what the activity kept
 * for itself in lastNewIntent and lastRequestCode. An invitation link is expected to be saved in
 * preferences and not handed to any plugin.
 */
package jp.jalbevia.common.android.activity;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.jalbevia.common.android.plugin.PluginCallback;
import jp.jalbevia.common.android.util.PreferencesUtil;
import jp.soldatra.kaminote.host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	private final Device device = new Device();
	private GameActivity activity;

	@Before
	public void start() {
		activity = device.launch(GameActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	@After
	public void stop() {
		device.close();
	}

	/** A callback claiming one request code (or one link prefix), counting what reaches it. */
	private static class Plugin implements PluginCallback {
		final int code;
		/**
		 * The single request code that onIsActivityResult accepts.
		 */
		final int claims;
		final List<Integer> results = new ArrayList<>();
		final List<Intent> intents = new ArrayList<>();

		Plugin(int code, int claims) {
			this.code = code;
			this.claims = claims;
		}

		@Override public int onGetPluginCode() { return code; }
		@Override public boolean onIsActivityResult(int requestCode, int resultCode, Intent data) { return requestCode == claims; }
		@Override public void onActivityResult(int requestCode, int resultCode, Intent data) { results.add(requestCode); }
		/**
		 * getDataString is called with no null check, so each intent sent here carries a data URI.
		 */
		@Override public boolean onIsNewIntent(Intent intent) { return intent.getDataString().startsWith("kaminote://plugin" + code); }
		@Override public void onNewIntent(Intent intent) { intents.add(intent); }
	}

	@Test
	public void invitationLinkIsSavedAndNotHandedToPlugins() {
		Plugin plugin = new Plugin(3, 0);
		activity.setPluginCallback(plugin);

		// The invitation link does not start with plugin 3's prefix.
		device.openLink("kaminote://invitation?from=123");
		assertEquals("kaminote://invitation?from=123", PreferencesUtil.loadPreferences("invitaionDataKey", ""));
		// A matching link goes to the plugin and leaves the saved invitation unchanged.
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kaminote://plugin3/callback")));

		assertEquals(1, plugin.intents.size());
		assertEquals("kaminote://plugin3/callback", plugin.intents.get(0).getDataString());
		assertEquals("kaminote://invitation?from=123", PreferencesUtil.loadPreferences("invitaionDataKey", ""));
		// A link that no plugin claims is kept in lastNewIntent.
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kaminote://other")));
		assertEquals("kaminote://other", activity.lastNewIntent.getDataString());
	}

	@Test
	public void activityResultGoesToTheClaimingCallbackOnly() {
		Plugin billing = new Plugin(1, 10001);
		Plugin games = new Plugin(2, 9001);
		// Shares code 2 with games and claims billing's request code; the test expects it to
		// receive nothing while games keeps code 2.
		Plugin sameCode = new Plugin(2, 10001);
		activity.setPluginCallback(billing);
		activity.setPluginCallback(games);
		activity.setPluginCallback(sameCode);

		activity.onActivityResult(9001, -1, null);
		activity.onActivityResult(10001, -1, null);
		assertEquals(List.of(9001), games.results);
		assertEquals(List.of(10001), billing.results);
		assertTrue(sameCode.results.isEmpty());
		// Results claimed by a plugin leave lastRequestCode at -1.
		assertEquals(-1, activity.lastRequestCode);

		// No plugin claims 5001, so the activity records it itself.
		activity.onActivityResult(5001, 0, null);
		assertEquals(5001, activity.lastRequestCode);
		// Each list still holds one entry (1 + 1 - 1 = 1), so 5001 reached neither plugin.
		assertEquals(1, billing.results.size() + games.results.size() - 1);
		assertNull(activity.lastNewIntent);
	}
}
