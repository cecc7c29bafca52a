/*
 * Tests GameUtil's static helpers: handing a purchase to the game by broadcast, or keeping it in a
 * pending-order file when there is no context, keeping that file a single JSON object across saves
 * and restarts, and reporting what a local pay server answers. Each test points the pay folder at
 * a test project under the app's files directory and calls GameUtil.destroy first.
 */
package com.yx.gg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.YXCom.extend.YxBase64;
import com.YXCom.extend.YxCons;
import com.sun.net.httpserver.HttpServer;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class GameUtilTest {
	public static class GameService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	@Before
	public void usePayFolder() {
		// ResetPath builds STR_PAY_PATH from this name, so it must be set first.
		YxCons.STR_PROJ_NAME = "test";
		YxCons.ResetPath(RuntimeEnvironment.getApplication());
		GameUtil.destroy();
	}

	/** The entries of the pending-order file, which must hold one JSON object alone. */
	static JSONArray pendingOrders() throws Exception {
		// Parsing the file as a JSONObject and printing it again must give the file's exact text,
		// so nothing besides one compact object may be in it.
		String file = new String(Files.readAllBytes(Paths.get(YxCons.STR_PAY_PATH + "pay_1_gg_3")), "UTF-8");
		assertEquals(new JSONObject(file).toString(), file);
		return new JSONObject(file).getJSONArray("android");
	}

	@Test
	public void sendPayToGameBroadcastsOrKeepsTheOrder() throws Exception {
		// With a live Service as context the order goes out as a broadcast whose param holds pm,
		// itself a JSON string with the Base64 of the purchase JSON as sd.
		GameUtil.sendPayToGame(Robolectric.setupService(GameService.class), "{\"orderId\":\"1\"}", "sig");
		Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("android.intent.action.MY_RECEIVER", broadcast.getAction());
		assertEquals(1, broadcast.getIntExtra("receive_cmd", 0));
		JSONObject pm = new JSONObject(new JSONObject(broadcast.getStringExtra("param")).getString("pm"));
		assertEquals(YxBase64.encode("{\"orderId\":\"1\"}".getBytes()), pm.getString("sd"));

		// Without a context nothing is broadcast and the order lands in the pending-order file
		// instead.
		GameUtil.sendPayToGame(null, "{\"orderId\":\"2\"}", "sig");
		JSONArray kept = pendingOrders();
		assertEquals(1, kept.length());
		assertTrue(kept.getString(0).contains(YxBase64.encode("{\"orderId\":\"2\"}".getBytes())));
	}

	@Test
	public void pendingOrdersStayOneObjectAcrossSavesAndRestart() throws Exception {
		// The two-string form stores an object with the data under sign_data; the one-string form
		// stores the string as given.
		GameUtil.writeToFile("sig-1", "data-1");
		GameUtil.writeToFile("{\"m\":\"gg_pay\"}");
		assertEquals(2, pendingOrders().length());
		// After destroy a new save adds to the two entries already on disk, in order, rather than
		// replacing them.
		GameUtil.destroy();
		GameUtil.writeToFile("sig-2", "data-2");
		JSONArray kept = pendingOrders();
		assertEquals(3, kept.length());
		assertEquals("data-1", kept.getJSONObject(0).getString("sign_data"));
		assertEquals("{\"m\":\"gg_pay\"}", kept.getString(1));
	}

	@Test
	public void sendToServerTellsWhetherTheServerCredited() throws Exception {
		HttpServer server = PayServer.start(0).getServer();
		YxCons.baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(GameUtil.sendToServer(context, "sig", "{\"orderId\":\"1\"}", "session=1"));
		// The same order again gets rt 4 from the pay server, which counts as not credited; with
		// the server stopped the call also returns false.
		assertFalse(GameUtil.sendToServer(context, "sig", "{\"orderId\":\"1\"}", "session=1"));
		server.stop(0);
		assertFalse(GameUtil.sendToServer(context, "sig", "{\"orderId\":\"2\"}", "session=1"));
	}

	@Test
	public void sendMsgPostAndGetReturnTheServersAnswer() throws Exception {
		HttpServer server = PayServer.start(0).getServer();
		String url = "http://localhost:" + server.getAddress().getPort() + "/";
		// pm differs between the two calls in its sd, so the server credits both and answers rt 1
		// each time.
		JSONObject form = new JSONObject().put("m", "p").put("cmd", "gg").put("pm", "{\"sd\":\"b3JkZXIx\"}");
		assertEquals("{\"rt\":\"1\"}", GameUtil.SendMsgPost(url, form));
		assertEquals("{\"rt\":\"1\"}", GameUtil.SendMsgGet(url + "?m=p&cmd=gg&pm=" + URLEncoder.encode("{\"sd\":\"b3JkZXIy\"}", "UTF-8")));
		server.stop(0);
		// With no server both helpers return null.
		assertNull(GameUtil.SendMsgPost(url, form));
		assertNull(GameUtil.SendMsgGet(url));
	}
}
