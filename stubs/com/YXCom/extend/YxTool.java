/*
 * Replacement for the maker's SDK (com.YXCom.extend), which can't be had: logging and posting to the pay server.
 * sendPayMsgToGame is a stand-in for the game engine's message entry, which is not rebuilt: it logs what the game receives.
 */
package com.YXCom.extend;

import android.content.Context;
import android.util.Log;

import com.YXCom.extend.Utils.SdkHttpListener;

import org.json.JSONObject;

public class YxTool {
	public static void log(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	/** Posts off the calling thread, then hands the answer to the listener. */
	public static void doPost(final Context context, final SdkHttpListener listener, final JSONObject json, final String url, final String cookie) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = new YxNetMgr(context).SendAndWaitResponse(json, url, cookie);
				if (body == null) {
					listener.onCancelled();
				} else {
					listener.onResponse(body);
				}
			}
		}).start();
	}

	public static void sendPayMsgToGame(String msg) {
		log("sendPayMsgToGame", msg);
	}
}
