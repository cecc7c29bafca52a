/*
 * Keeps a file-backed list of payment records and sends payment messages to the game and to a pay
 * server. All state is static and shared: `cxt` and `cookie` are set by callers, while `dingdan`
 * mirrors the JSON record file and `fw`, `fr` and `br` hold its open streams. `initDD` loads the
 * file into `dingdan`, the `writeToFile` overloads append to the array under `PAY_KEY`, and
 * `rewriteFile` writes the whole object back. A broadcast that throws falls back to `writeToFile`.
 * `sendToServer` blocks on `YxNetMgr`, while `SendMsgGet` and `SendMsgPost` use Apache
 * `HttpClient` and return null on any failure.
 */
package com.yx.gg;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.YXCom.extend.YxBase64;
import com.YXCom.extend.YxCons;
import com.YXCom.extend.YxNetMgr;
import com.YXCom.extend.YxTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameUtil {
	
    /** The caller context */
	public static Context cxt;
	public static String cookie;
	private static final String SIGN_DATA_KEY = "sign_data";
	private static final String SIGN_KEY      = "signature";
	private static final String DD_FILE       = "pay_1_gg_3";
	/**
	 * In-memory copy of the record file; after `initDD` it holds the only full copy of the records
	 * until `rewriteFile` writes it back.
	 */
	private static JSONObject dingdan = null;
	private static FileWriter fw = null;
	private static FileReader fr = null;
	private static BufferedReader br = null;
	public static int repayTimes = 0;
	public static long payStart = 0;
	
	/**
	 * Key of the single JSON array that both `writeToFile` overloads append to.
	 */
	private static String PAY_KEY = "android";
	
	/** Send purchase request to game */
    public static void sendPayToGame(Service service, String signedData, String signature) {    	
    	// The quotes in `pm` are escaped so that it can sit as a string value inside `msgRe`. When
    	// `msgRe` is parsed, `pm` comes back as text that is itself a JSON object with `cmd` "1",
    	// the Base64 of `signedData`, and the raw signature.
    	String pm = "{\\\"cmd\\\":\\\"1\\\",\\\"sd\\\":\\\""+YxBase64.encode(signedData.getBytes())+"\\\",\\\"st\\\":\\\""+signature+"\\\"}";
    	String msgRe = "{\"plat\":\"android\",\"m\":\"gg_pay\", \"cmd\":\"gg\",\"pm\":\""+pm + "\"}";
    	GameUtil.sendPayMsgToGame(service, msgRe);
    }
    
    /** Send purchase request to game */
    public static void sendPayMsgToGame(Service service, String msgRe) {
    	try{
        	Intent intent = new Intent();
            intent.setAction("android.intent.action.MY_RECEIVER");
            intent.putExtra("receive_cmd", 1);
            intent.putExtra("param", msgRe);
            
            
            service.sendBroadcast(intent);
            
        } catch(Exception e) {
        	// The message is kept in the record file when `sendBroadcast` throws, including when
        	// `service` is null.
        	writeToFile(msgRe);
        }
    }
    
    public static void init(Context pcxt){
    	cxt = pcxt;
    }
    
    /**
     * Closes the reader and writer and clears both, so a later write reopens the file through
     * `initDD`; `br` is left as it is.
     */
    public static void destroy(){
    	try {
			if(fr!=null){
				fr.close();
			}
			if(fw!=null){
				fw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		fr = null;
		fw = null;
    }
    
    public static void initDD(){
    	File file = new File(YxCons.STR_PAY_PATH);
    	if(!file.exists()){
    		file.mkdirs();
    	}
		try {
			String fileName = YxCons.STR_PAY_PATH+DD_FILE;
			File payFile = new File(fileName);
			if(!payFile.exists()){
				payFile.createNewFile();
			}
			// The whole file is read before the writer is opened, because `new
			// FileWriter(fileName)` truncates it to zero length.
			fr = new FileReader(fileName);
			br = new BufferedReader(fr);
			StringBuffer sb = new StringBuffer();
			String line = br.readLine();
			while(line!=null){
				sb.append(line);
				line = br.readLine();
			}
			fw = new FileWriter(fileName);
			String str = sb.toString();
			YxTool.log("initDD str ", str);
			// An empty file starts an empty object. Unparsable content is replaced by an empty
			// object in the catch below, so its records are not carried into `dingdan`.
			if(str!=null && !"".equals(str)){
				dingdan = new JSONObject(str);
			}else{
				dingdan = new JSONObject();
			}
			
		} catch (IOException e) {
			YxTool.log("initDD IOException ", e.getMessage());
		} catch (JSONException e) {
			YxTool.log("initDD JSONException ", e.getMessage());
			dingdan = new JSONObject();
		}
    }
    
    public static void rewriteFile(){
    	if(dingdan!=null){
    		String str = dingdan.toString();
    		try {
    			if(fw==null){
	    			initDD();
	    		}
    			// The writer is closed and reopened without append, so each call replaces the file
    			// with the full current `dingdan` text rather than adding to it.
    			fw.close();
    			fw = new FileWriter(YxCons.STR_PAY_PATH+DD_FILE);
    			fw.write(str);
    			fw.flush();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	
    }
    
    /**
     * Appends one object holding the signature and signed data. The other overload appends a bare
     * string, so the array can mix objects and strings.
     */
    public static void writeToFile(String signature, String signedData){
    	if(fw==null){
    		initDD();
    	}
    	if(dingdan==null){
    		dingdan = new JSONObject();
    	}
        JSONObject nowJSON = new JSONObject();
        try {
	        nowJSON.put(SIGN_KEY, signature);
	        nowJSON.put(SIGN_DATA_KEY, signedData);
            
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    	try {
			JSONArray arr = dingdan.optJSONArray(PAY_KEY);
			if(arr==null){
			    arr = new JSONArray();
			}
			arr.put(nowJSON);
			
			dingdan.put(PAY_KEY, arr);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		rewriteFile();
    }
    
    public static void writeToFile(String json){
    	try {
    		if(fw==null){
    			initDD();
    		}
    		
    		if(dingdan==null){
    			dingdan = new JSONObject();
    		}
    		JSONArray list = new JSONArray();
	    	// `getJSONArray` throws if `PAY_KEY` holds a non-array value; the catch then skips
	    	// both the append and the rewrite.
	    	if(dingdan.has(PAY_KEY)){
	    		list = dingdan.getJSONArray(PAY_KEY);
	    	}
	    	list.put(json);
    		dingdan.put(PAY_KEY, list);
    		rewriteFile();
    	} catch(JSONException e){
    		e.printStackTrace();
		}
    }
    
    public static boolean isEmpty(String val){
    	return val==null || "".equals(val);
    }
    
    /**
     * Blocking check of one purchase with the pay server. It returns true only when a non-empty
     * reply parses and its `rt` is anything other than "4". A missing `rt`, bad JSON or a network
     * error all leave it false.
     */
    public static boolean  sendToServer(Context context, String signature, String signedData, String mCookie){
    	final YxNetMgr nm = new YxNetMgr(context);
    	boolean isSuccess = false;
    	try {
    		YxTool.log("signedData", signedData);
    		YxTool.log("signature", signature);
    		String pm = "{\\\"cmd\\\":\\\"1\\\",\\\"sd\\\":\\\""+YxBase64.encode(signedData.getBytes())+"\\\",\\\"st\\\":\\\""+signature+"\\\"}";
    		final String params = "{\"m\":\"p\", \"cmd\":\"gg\",\"pm\":\""+pm+"\"}";
    		YxTool.log("params", params);
    		// A fixed fallback address is used only when `YxCons.baseUrl` is null or empty. It is
    		// stored back, so later calls reuse it.
    		if(GameUtil.isEmpty(YxCons.baseUrl)){
    			YxCons.baseUrl = "http://game-pay.example/";
    		}
    		YxTool.log("pay baseUrl", YxCons.baseUrl);
			JSONObject json = new JSONObject(params);
			String s = nm.SendAndWaitResponse(json, YxCons.baseUrl,mCookie);
			if (s != null && !"".equals(s)) {
	            JSONObject j = new JSONObject(s);
	            String rt = j.getString("rt");
	            if (!"4".equals(rt)) isSuccess = true;
			}
			
		} catch (Exception e) {
			YxTool.log("JSONObject ERROR~", e.getMessage());
		}
			
    	return isSuccess;
    }
    
    // 发送信息给服务器
    public static String SendMsgGet(String strURL){
        String response = null;
        HttpClient httpclient = null;
        try {
            URL url = new URL(strURL);
            HttpGet httpget = new HttpGet(url.toURI());
            httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = httpclient.execute(httpget);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Any status other than 200 is thrown so that the catch leaves `response` null. The
            // `finally` block shuts the client down on every path.
            if (statusCode != 200){
                throw new Exception("Got HTTP " + statusCode + " (" + httpResponse.getStatusLine().getReasonPhrase() + ")");
            }
            response = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpclient != null)
                httpclient.getConnectionManager().shutdown();
        }
        return response;
    }
    
    // 发送信息给服务器
    public static String SendMsgPost(String strURL, JSONObject json){
        String response = null;
        HttpClient httpclient = null;
        try {
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Each top-level key becomes one form field. For example, {"m":"p","cmd":"gg"} is sent
            // as m=p&cmd=gg, UTF-8 URL-encoded.
            Iterator<String> iter = json.keys();  
            while (iter.hasNext()) {  
                String key = iter.next();  
                String val = json.getString(key);
                params.add(new BasicNameValuePair(key, val));
                YxTool.log(key, val);
            }
            
            URL url = new URL(strURL);
            HttpPost httppost = new HttpPost(url.toURI()); 
            httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            
            httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = httpclient.execute(httppost);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode != 200){
                throw new Exception("Got HTTP " + statusCode + " (" + httpResponse.getStatusLine().getReasonPhrase() + ")");
            }
            response = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpclient != null)
                httpclient.getConnectionManager().shutdown();
        }
        return response;
    }

    /**
     * Sets a local pay path, then runs `init` with a null context and `destroy`, which closes
     * nothing because no stream has been opened yet.
     */
    public static void main(String[] args){
    	YxCons.STR_PAY_PATH = "E:\\pay\\";
    	GameUtil.init(null);
    	GameUtil.destroy();
    	
    }
}
