/*
 * Runs GGBaseAct through ExampleGameAct under Robolectric, against a billing binder that owns
 * whatever the test lists and a local pay server that records each request's Cookie header. Each
 * test starts the activity and waits for setup and the inventory query to finish. It then acts and
 * watches two log tags: GGBaseAct for the flow's progress, and sendPayMsgToGame for what the game
 * was sent. Purchases are signed with the private half of the key whose public half the game
 * checks them with.
 */
package com.yx.gg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.YXCom.extend.YxBase64;
import com.YXCom.extend.YxCons;
import com.android.vending.billing.IInAppBillingService;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GGBaseActTest {
	/**
	 * YxTool.sendPayMsgToGame logs each message to the game under this tag, so its log count is
	 * the number of messages the game got.
	 */
	static final String GAME = "sendPayMsgToGame";
	static final String TAG = "GGBaseAct";
	HttpContext payServer;
	/**
	 * One entry per request the pay server received, null where no Cookie came; synchronized
	 * because the server's thread adds while the test reads.
	 */
	final List<String> cookies = Collections.synchronizedList(new ArrayList<String>());
	final PaidService billing = new PaidService();

	/** Google Play's billing service, paid: it owns what it is given and sells every product. */
	static class PaidService extends IInAppBillingService.Stub {
		/**
		 * Parallel lists: signatures.get(i) is served as the signature of data.get(i), whether it
		 * really signs it or not.
		 */
		final ArrayList<String> data = new ArrayList<String>();
		final ArrayList<String> signatures = new ArrayList<String>();
		/**
		 * Tokens in the order consumePurchase got them; synchronized since consumeAsync calls from
		 * its own thread.
		 */
		final List<String> consumed = Collections.synchronizedList(new ArrayList<String>());

		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		/**
		 * No RESPONSE_CODE is put, and Bundle.getInt reads a missing key as 0, so the helper sees
		 * OK; the same holds in getPurchases.
		 */
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			consumed.add(purchaseToken);
			return 0;
		}
	}

	@Before
	public void startPayServer() throws IOException {
		payServer = payserver.PayServer.start(0);
		payServer.getFilters().add(new Filter() {
			@Override
			public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
				cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
				chain.doFilter(exchange);
			}

			@Override
			public String description() {
				return "cookies";
			}
		});
		System.setProperty("pay.url", "http://localhost:" + payServer.getServer().getAddress().getPort() + "/");
		// Clears the static address that GameUtilTest sets, so no earlier test's server is left in
		// it.
		YxCons.baseUrl = null;
	}

	@After
	public void stopPayServer() {
		payServer.getServer().stop(0);
	}

	static String purchase(String productId, String token) {
		return "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + token + "\"}";
	}

	/**
	 * Same algorithm and bytes as IabHelper.verifyPurchase, with the private half of
	 * ExampleGameAct.KEYS.
	 */
	static String sign(String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(ExampleGameAct.KEYS.getPrivate());
		signature.update(data.getBytes());
		return YxBase64.encode(signature.sign());
	}

	/** Runs the main looper until the tag has logged n messages that start so, or 5 seconds pass; returns them. */
	static List<String> waitFor(String tag, String start, int n) throws InterruptedException {
		List<String> found = new ArrayList<String>();
		// 500 rounds of about 10 ms give the 5 seconds; each round idles the main looper so
		// listener calls posted there run.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Counted afresh each round, so the result holds all matching messages so far; with n
			// at 0 the first round ends the wait, which checks that nothing is logged yet.
			found.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
				if (item.msg.startsWith(start)) found.add(item.msg);
			}
			if (found.size() >= n) break;
			Thread.sleep(10);
		}
		return found;
	}

	ActivityController<ExampleGameAct> start(IInAppBillingService.Stub service) throws InterruptedException {
		if (service != null) {
			// With null nothing is registered, and Stub.asInterface gives its unpaid service for
			// any binder that is not an IInAppBillingService.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), service);
		}
		ActivityController<ExampleGameAct> controller = Robolectric.buildActivity(ExampleGameAct.class).setup();
		assertEquals(1, waitFor(TAG, "Query inventory was successful.", 1).size());
		return controller;
	}

	@Test
	public void startCreditsAndConsumesOwnedPurchasesOfListedProducts() throws Exception {
		String listed = purchase("gem_100", "owned-1");
		String unlisted = purchase("sword", "owned-2");
		// Three owned purchases: a listed product, an unlisted one, and a gem_500 carrying
		// gem_100's signature, which fails verification and is dropped.
		billing.data.addAll(Arrays.asList(listed, unlisted, purchase("gem_500", "forged")));
		billing.signatures.addAll(Arrays.asList(sign(listed), sign(unlisted), sign(listed)));
		start(billing);
		assertEquals(1, waitFor(TAG, "Setup successful. Querying inventory.", 1).size());
		List<String> sent = waitFor(GAME, "", 1);
		assertTrue(sent.get(0).contains("\"m\":\"pay_success\""));
		waitFor(TAG, "End consumption flow.", 1);
		// Only owned-1 is consumed and only one request reaches the pay server: sword is not in
		// GetPayItemId and the forged one never entered the inventory.
		assertEquals(Arrays.asList("owned-1"), billing.consumed);
		assertEquals(1, cookies.size());
	}

	@Test
	public void paidPurchaseIsCreditedWithThePlayersCookieAndForgedOneIsDropped() throws Exception {
		ExampleGameAct game = start(billing).get();
		game.GGPay("gem_100", "session=player-1", "user-1");
		int requestCode = shadowOf(game).getLastIntentSenderRequest().requestCode;
		String bought = purchase("gem_100", "bought-1");
		Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", bought).putExtra("INAPP_DATA_SIGNATURE", sign(bought));
		// A result under another request code is refused, so nothing reaches the purchase-finished
		// log.
		shadowOf(game).callOnActivityResult(requestCode + 1, Activity.RESULT_OK, paid);
		assertTrue(waitFor(TAG, "Purchase finished", 0).isEmpty());
		shadowOf(game).callOnActivityResult(requestCode, Activity.RESULT_OK, paid);
		assertTrue(waitFor(GAME, "", 1).get(0).contains("\"m\":\"pay_success\""));
		waitFor(TAG, "End consumption flow.", 1);
		assertEquals(Arrays.asList("bought-1"), billing.consumed);
		assertEquals(Arrays.asList("session=player-1"), cookies);

		game.GGPay("gem_500", "session=player-1", "user-1");
		// Reuses the last request code; the data is gem_500's but the signature is gem_100's, so
		// verification fails with no server request and no second message to the game.
		shadowOf(game).callOnActivityResult(requestCode, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", purchase("gem_500", "forged")).putExtra("INAPP_DATA_SIGNATURE", sign(bought)));
		assertEquals(1, waitFor(TAG, "Error purchasing", 1).size());
		assertEquals(1, cookies.size());
		assertEquals(1, ShadowLog.getLogsForTag(GAME).size());
	}

	@Test
	public void unpaidServiceEndsPurchaseWithNothingSentToGame() throws Exception {
		ExampleGameAct game = start(null).get();
		game.GGPay("gem_100", "session=player-1", "user-1");
		// The unpaid service answers getBuyIntent with 1, so the purchase ends before anything is
		// paid.
		assertEquals(1, waitFor(TAG, "Error purchasing", 1).size());
		assertTrue(cookies.isEmpty());
		assertTrue(ShadowLog.getLogsForTag(GAME).isEmpty());
	}

	@Test
	public void paySuccessCreditsAKeptPurchaseOnceThenHandsItBack() throws Exception {
		ExampleGameAct game = start(billing).get();
		// A kept order as the game holds it: sd is the Base64 of the purchase JSON and st its
		// signature.
		String data = YxBase64.encode(purchase("gem_100", "kept-1").getBytes());
		String kept = new JSONObject().put("sd", data).put("st", sign(purchase("gem_100", "kept-1"))).toString();
		game.PaySuccess(new String[0]);
		game.PaySuccess(new String[] {kept});
		assertTrue(waitFor(GAME, "", 1).get(0).contains("\"m\":\"pay_success\""));
		// The same sd again is answered rt 4 by the pay server, after which the game is sent a
		// gg_pay message holding the same data.
		game.PaySuccess(new String[] {kept});
		String handedBack = waitFor(GAME, "", 2).get(1);
		assertTrue(handedBack.contains("\"m\":\"gg_pay\"") && handedBack.contains(data));
		assertEquals(2, cookies.size());
	}

	@Test
	public void destroyUnbindsBillingService() throws Exception {
		start(billing).destroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
