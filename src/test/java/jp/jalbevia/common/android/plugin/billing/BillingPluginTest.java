/*
 * Exercises the billing plugin's buy, consume and restore flow against an in-app billing binder
 * installed on a Robolectric device. Results are read from the messages the plugin sends to the
 * Unity object named Shop. PaidStore records each purchase under a token so getPurchases can list
 * it and consumePurchase can remove it, which lets the tests see what was consumed. freshPlugin
 * clears the plugin and manager statics, and installPlayStore is called before startGame. When no
 * store is installed, a buy is expected to end as canceled.
 */
package jp.jalbevia.common.android.plugin.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.BillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.jalbevia.common.android.activity.GameActivity;
import jp.soldatra.kaminote.Statics;
import jp.soldatra.kaminote.host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BillingPluginTest {

	private final Device device = new Device();

	/** The store answering as one where this user pays (test code only). */
	static class PaidStore extends BillingService.Binder {
		/**
		 * Insertion order makes getPurchases list purchases in the order they were bought.
		 */
		final Map<String, String> owned = new LinkedHashMap<>(); // token -> purchase JSON
		/**
		 * When false, isBillingSupported returns 3 without asking the base binder.
		 */
		boolean supported = true;

		PaidStore(Context context) {
			super(context);
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return supported ? super.isBillingSupported(apiVersion, packageName, type) : 3;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			// Token numbers come from the map size plus one, so the first buy gives token-1 and
			// the second gives token-2.
			String token = "token-" + (owned.size() + 1);
			// Purchase JSON is built by hand; developerPayload echoes the payload the plugin
			// passed in.
			String json = "{\"orderId\":\"GPA." + token + "\",\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
					+ "\",\"purchaseState\":0,\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"" + token + "\"}";
			owned.put(token, json);
			Bundle response = new Bundle();
			response.putInt("RESPONSE_CODE", BillingService.RESULT_OK);
			response.putString("INAPP_PURCHASE_DATA", json);
			response.putString("INAPP_DATA_SIGNATURE", "sig/" + token + "==");
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", BillingService.RESULT_OK);
			// The buy intent opens the base binder's purchase screen, preset to return RESULT_OK
			// with this response holding the data and signature.
			result.putParcelable("BUY_INTENT", purchaseScreen(sku, Activity.RESULT_OK, response));
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			// Appends this store's purchases to the base binder's lists, keeping data and
			// signature aligned index by index.
			Bundle result = super.getPurchases(apiVersion, packageName, type, continuationToken);
			for (Map.Entry<String, String> e : owned.entrySet()) {
				result.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(e.getValue());
				result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("sig/" + e.getKey() + "==");
			}
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String token) {
			// Tokens this store does not hold get the base binder's answer.
			return owned.remove(token) != null ? BillingService.RESULT_OK : super.consumePurchase(apiVersion, packageName, token);
		}
	}

	@Before
	public void freshPlugin() {
		// Drops the singletons so the next launch builds a new manager that binds to the store
		// installed now.
		Statics.clear(BillingManager.class, "instance");
		Statics.clear(BillingPlugin.class, "sBillingManager", "sCallback", "sListenerGameObjectName", "sLastOrderHistoryId");
		UnityPlayer.messages.clear();
	}

	@After
	public void stop() {
		device.close();
	}

	private void startGame() {
		device.launch(GameActivity.class, new Intent(Intent.ACTION_MAIN));
		// Shop is the object name that shopMessages filters on.
		BillingPlugin.setListenerGameObject("Shop");
		// Lets the billing connection finish before a test starts a buy.
		device.settle();
	}

	private List<String> shopMessages() {
		List<String> shop = new ArrayList<>();
		for (String m : UnityPlayer.messages) {
			if (m.startsWith("Shop.")) {
				shop.add(m);
			}
		}
		return shop;
	}

	@Test
	public void buyingFromTheUnpaidStoreEndsCanceled() {
		startGame();
		BillingPlugin.startBuy("gem100", "h1");
		device.settle();

		assertEquals(List.of("Shop.OnCancelPurchase(h1)"), shopMessages());
		// A canceled buy leaves no open transaction, and clearing it sends no further message.
		assertFalse(BillingPlugin.checkTransaction());
		BillingPlugin.clearTransaction("h1");
		assertEquals(1, shopMessages().size());
	}

	@Test
	public void backingOutOfThePurchaseScreenCancels() {
		// The purchase screen here is a plain activity that returns no purchase result.
		device.installPlayStore(new BillingService.Binder(device.app()) {
			@Override
			protected PendingIntent purchaseScreen(String sku, int resultCode, Bundle response) {
				return PendingIntent.getActivity(context, 0, new Intent(context, Activity.class), PendingIntent.FLAG_IMMUTABLE);
			}
		});
		startGame();
		BillingPlugin.startBuy("gem100", "h1");
		device.settle();
		// Backing out finishes the screen without purchase data, which the plugin reports as a
		// cancel for h1.
		device.top().onBackPressed();
		device.settle();

		assertEquals(List.of("Shop.OnCancelPurchase(h1)"), shopMessages());
	}

	@Test
	public void paidPurchasesAreHandedOnRestoredAndConsumedByPayload() {
		PaidStore store = new PaidStore(device.app());
		device.installPlayStore(store);
		startGame();

		BillingPlugin.startBuy("gem100", "h1");
		device.settle();
		BillingPlugin.startBuy("gem500", "h2");
		device.settle();
		// Copies the JSON in purchase order: index 0 is gem100's and index 1 is gem500's.
		List<String> json = new ArrayList<>(store.owned.values());
		// Each message joins the handle, the purchase JSON and the signature with ##TF##.
		assertEquals(List.of(
				"Shop.OnCompletePurchase(h1##TF##" + json.get(0) + "##TF##sig/token-1==)",
				"Shop.OnCompletePurchase(h2##TF##" + json.get(1) + "##TF##sig/token-2==)"), shopMessages());
		assertTrue(BillingPlugin.checkTransaction());

		// Clearing h2 consumes only token-2, the purchase bought under h2.
		BillingPlugin.clearTransaction("h2");
		assertEquals(List.of("token-1"), new ArrayList<>(store.owned.keySet()));

		UnityPlayer.messages.clear();
		// Restore lists what getPurchases still holds. Only token-1 remains, so only h1 is
		// reported again.
		BillingPlugin.restoreTransaction();
		assertEquals(List.of("Shop.OnCompletePurchase(h1##TF##" + json.get(0) + "##TF##sig/token-1==)"), shopMessages());
	}

	@Test
	public void unsupportedBillingAndAStoppedManagerAreRefused() {
		PaidStore store = new PaidStore(device.app());
		store.supported = false;
		device.installPlayStore(store);
		startGame();

		// With billing unsupported, this buy gets error 1001.
		BillingPlugin.startBuy("gem100", "h1");
		// Closing the device stops the manager, so the later buy and restore each get 1000 and no
		// purchase is stored.
		device.close();
		BillingPlugin.startBuy("gem100", "h2");
		BillingPlugin.restoreTransaction();

		assertEquals(List.of(
				"Shop.OnErrorGamecenter(1001##TF##No Supported In App Billing)",
				"Shop.OnErrorGamecenter(1000##TF##No Initialize BillingWarraper)",
				"Shop.OnErrorGamecenter(1000##TF##No Initialize BillingWarraper)"), shopMessages());
		assertTrue(store.owned.isEmpty());
	}
}
