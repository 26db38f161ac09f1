/*
 * Checks the Google Play Games plugin against fakes of GoogleApiClient and Games. It covers
 * sign-in, sign-out, achievements, leaderboards and invitation data. Results are read from Unity
 * messages to the object named Games, the fakes' recorded state, the latest dialog and intents no
 * activity handled. start clears the plugin statics and the fakes' shared collections before
 * launching the game, so each test begins signed out with automatic sign-in on. Before sign-in,
 * show calls are expected to report errors; after it, calls reach the fakes and open the games
 * screens.
 */
package jp.jalbevia.common.android.plugin.gamecenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.jalbevia.common.android.activity.GameActivity;
import jp.soldatra.kaminote.Statics;
import jp.soldatra.kaminote.host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GamecenterPluginTest {

	private final Device device = new Device();

	@Before
	public void start() {
		Statics.clear(GamecenterPlugin.class, "sGoogleApiClient", "sCallback", "sListenerGameObjectName",
				"sConnectionCallbacks", "sOnConnectionFailedListener");
		// The static outlives a test, so each test sets automatic sign-in on again.
		Statics.set(GamecenterPlugin.class, "sAutoStartSignInFlow", true);
		// With no failure set, connections succeed; the sign-in screen test sets one.
		GoogleApiClient.failure = null;
		Games.Achievements.unlocked.clear();
		Games.Achievements.steps.clear();
		Games.Leaderboards.scores.clear();
		UnityPlayer.messages.clear();
		device.launch(GameActivity.class, new Intent(Intent.ACTION_MAIN));
		GamecenterPlugin.setGamecenterListenerGameObject("Games");
	}

	@After
	public void stop() {
		device.close();
	}

	@Test
	public void signInAndOut() {
		GamecenterPlugin.signInGamecenter();
		device.settle();
		assertTrue(GamecenterPlugin.isSignedIn());
		// The player id the fake reports for the signed-in player.
		assertEquals("g0000000001", GamecenterPlugin.getGamecenterPlayerID());

		GamecenterPlugin.signOutGamecenter();
		// Signing out twice still yields a single OnSignOut message.
		GamecenterPlugin.signOutGamecenter();
		assertFalse(GamecenterPlugin.isSignedIn());
		assertEquals("", GamecenterPlugin.getGamecenterPlayerID());
		assertEquals(List.of("Games.OnSignIn(g0000000001)", "Games.OnSignOut(sign out)"), UnityPlayer.messages);
	}

	@Test
	public void achievementsAndScoresCountOnlyWhileSignedIn() {
		// Before sign-in, unlock and submit are dropped silently: neither sends an error, and
		// neither reaches the fakes.
		GamecenterPlugin.unlockAchievement("first_win");
		GamecenterPlugin.submitScore("high_score", 10);
		GamecenterPlugin.showAchivements();
		GamecenterPlugin.showLeaderBoards();
		assertEquals(List.of("Games.OnErrorGamecenter(1001##TF##You mast request show achivements after sign-in.)",
				"Games.OnErrorGamecenter(1002##TF##You mast request show leaderboards after sign-in.)"), UnityPlayer.messages);
		// The leaderboard call also shows a Japanese dialog asking the player to log in.
		assertEquals("リーダーボードを表示するにはログインしてください。",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		GamecenterPlugin.signInGamecenter();
		device.settle();
		GamecenterPlugin.unlockAchievement("first_win");
		GamecenterPlugin.incrementAchievement("ten_wins", 2);
		// Increments add up: 2 + 3 gives 5 steps for ten_wins.
		GamecenterPlugin.incrementAchievement("ten_wins", 3);
		GamecenterPlugin.submitScore("high_score", 1200);
		GamecenterPlugin.showAchivements();
		GamecenterPlugin.showLeaderBoards();
		device.settle();

		assertEquals(Set.of("first_win"), Games.Achievements.unlocked);
		assertEquals(Map.of("ten_wins", 5), Games.Achievements.steps);
		assertEquals(Map.of("high_score", 1200L), Games.Leaderboards.scores);
		// The show calls start intents that no activity on the device handles, so they land in
		// device.unhandled in call order.
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", device.unhandled.get(0).getAction());
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", device.unhandled.get(1).getAction());
	}

	@Test
	public void theSignInScreenIsOfferedAgainEachTimeTheGameAsks() {
		// A SIGN_IN_REQUIRED failure with a resolution screen makes sign-in open that screen.
		GoogleApiClient.failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, PendingIntent.getActivity(device.app(), 0,
				new Intent(device.app(), Activity.class), PendingIntent.FLAG_IMMUTABLE));
		// Runs twice to check that the screen is offered again after a cancel, and that each
		// cancel reports 1003.
		for (int i = 0; i < 2; i++) {
			GamecenterPlugin.signInGamecenter();
			device.settle();
			device.top().onBackPressed();
			device.settle();
		}
		assertEquals(List.of("Games.OnErrorGamecenter(1003##TF##User canceled.)", "Games.OnErrorGamecenter(1003##TF##User canceled.)"),
				UnityPlayer.messages);
	}

	@Test
	public void leaderboardsAskedForFromTheGameThreadWhileSignedOutShowTheDialog() throws Exception {
		// Called off the main thread, showLeaderBoards is expected to show the dialog once settle
		// runs the main looper.
		Thread game = new Thread(GamecenterPlugin::showLeaderBoards);
		game.start();
		game.join();
		device.settle();
		assertEquals("リーダーボードを表示するにはログインしてください。",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void invitationDataIsTheLinkTheGameActivitySaved() {
		// The game activity saves the link, and the plugin returns that same saved value.
		device.openLink("kaminote://invitation?room=77");
		assertEquals("kaminote://invitation?room=77", GamecenterPlugin.getInvitationData());
	}
}
