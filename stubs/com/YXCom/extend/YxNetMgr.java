/* Replacement for the maker's SDK (com.YXCom.extend), which can't be had: posts a form and waits for the answer. */
package com.YXCom.extend;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class YxNetMgr {
	public YxNetMgr(Context context) {
	}

	/** Posts the json's fields as a form with the cookie; returns the answer's body, or null when none came. */
	public String SendAndWaitResponse(JSONObject json, String url, String cookie) {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				params.add(new BasicNameValuePair(key, json.getString(key)));
			}
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			if (cookie != null) {
				httppost.setHeader("Cookie", cookie);
			}
			HttpResponse httpResponse = httpclient.execute(httppost);
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (Exception e) {
			YxTool.log("YxNetMgr", e.toString());
			return null;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
