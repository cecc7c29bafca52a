package com.yx.gg;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.YXCom.extend.Utils.SdkHttpListener;
import com.YXCom.extend.YxBase64;
import com.YXCom.extend.YxBase64Exception;
import com.YXCom.extend.YxBaseAct;
import com.YXCom.extend.YxCons;
import com.YXCom.extend.YxTool;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GGBaseAct extends YxBaseAct {
	
	IabHelper mHelper; // The helper object
	static final int RC_REQUEST = 10001; // request code for the purchase flow
	private static final String TAG = "GGBaseAct";
	public boolean isBill = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		YxTool.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        YxCons.STR_PROJ_NAME = GetProjName();
        YxCons.ResetPath(this);
        GameUtil.init(this);
        this.initPay();
    }
	
    private void initPay() {
        String base64EncodedPublicKey = GetPublicKey();

        // These checks have no effect
        if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
        }
        if (getPackageName().startsWith("com.example")) {
        }

        // Create the helper, passing it our context and the public key to verify signatures with
        YxTool.log(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // debug logging stays off
        mHelper.enableDebugLogging(false);
        YxTool.log(TAG, "Starting setup.");
        
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
            	YxTool.log(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    YxTool.log(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                YxTool.log(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
	    });
    }

    public abstract String[] GetPayItemId();
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	YxTool.log(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
            
            // Is it a failure?
            if (result.isFailure()) {
                YxTool.log(TAG, "Failed to query inventory: " + result);
                return;
            }

            YxTool.log(TAG, "Query inventory was successful.");
            String[] products = GetPayItemId();
            if(products!=null){
            	for(final String prod : products){
	            	List<Purchase> purchaseList = inventory.getPurchase(prod);
	            	if(purchaseList!=null){
	            		YxTool.log(TAG, "Query inventory purchaseList: " +purchaseList.size());
	            		for(final Purchase purchase: purchaseList){
	            			YxTool.log(TAG, "Query inventory purchase: " +purchase.toString());
	            			runOnUiThread(new Runnable() {
								@Override
								public void run() {
									verifyDeveloperPayload(purchase);
								}
	            			});
	            		}
	            	}	            	 
	            } 
            }
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()  {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            YxTool.log(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                YxTool.log(TAG, "Error purchasing: " + result);
                return;
            }
            
            final Purchase finalPurchase = purchase;
            runOnUiThread(new Runnable() {
				@Override
				public void run() {
					verifyDeveloperPayload(finalPurchase);
				}
			});
        }
    };

    
    // Callback for when a consumption is finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            YxTool.log(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (!result.isSuccess()) {
                YxTool.log(TAG, "Error while consuming: " + result);
            }
            YxTool.log(TAG, "End consumption flow.");
        }
    };

    
	/**
	 * Sends the purchase to the pay server for verification.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		if(p == null){
			return false;
		}
		YxTool.log(TAG, "verifyDeveloperPayload: "+ p.toString());

		String purchaseData = p.getOriginalJson();
		String signature = p.getSignature();
		String pm = "{\\\"cmd\\\":\\\"3\\\",\\\"sd\\\":\\\""+YxBase64.encode(purchaseData.getBytes())+"\\\",\\\"st\\\":\\\""+signature+"\\\"}";
		final String params = "{\"m\":\"p\", \"cmd\":\"gg\",\"pm\":\""+pm+"\"}";
		YxTool.log("params", params);
		if(GameUtil.isEmpty(YxCons.baseUrl)){
			YxCons.baseUrl = this.GetPayUrl();
		}
		YxTool.log("pay baseUrl", YxCons.baseUrl);
		
		JSONObject json = null;
		try {
			json = new JSONObject(params);
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		final Purchase finalPurchase = p;
		final String finalPm = pm;
		YxTool.doPost(this.getApplicationContext(), new SdkHttpListener(){

			@Override
			public void onCancelled() {
			}

			@Override
			public void onResponse(String s) {
				YxTool.log("purchaseStateChanged", s);
				boolean isSuccess=true;
				if (s != null && !"".equals(s)) {
					try {
						JSONObject j;
						j = new JSONObject(s);
						String rt = j.getString("rt");
						if ("4".equals(rt)) isSuccess = false;
					
					} catch (JSONException e) {
						isSuccess = false;
					}
				} else {
					isSuccess=false;
				}

				// 服务器端支付成功，则消费对应的消耗品
				if (!isSuccess){
					YxTool.sendPayMsgToGame("{\"plat\":\"android\",\"m\":\"gg_pay\", \"cmd\":\"gg\",\"pm\":\""+finalPm+"\"}");
				} else {
					mHelper.consumeAsync(finalPurchase, mConsumeFinishedListener);
					String	msgRe = "{\"plat\":\"android\",\"m\":\"pay_success\",\"cmd\":\"3\",\"rs\":\"";
                    YxTool.sendPayMsgToGame(msgRe+"9\"}");
				}
				
			}},json,YxCons.baseUrl,GameUtil.cookie);

        return true;
	}
	
    @Override 
    public void onDestroy() {
        super.onDestroy();
        GameUtil.destroy();
        YxTool.log(TAG, "Destroying helper.");
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        YxTool.log(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            YxTool.log(TAG, "onActivityResult handled by IABUtil.");
        }
    }
	
	
	@Override
    public void onStart() {
        super.onStart();

        // Activity visible to user
    }

    @Override
    public void onStop() {
        super.onStop();

        // Activity no longer visible to user
    }
    
    // 充值成功
	public void PaySuccess(String[] s) {
		// 启动购买成功，进行验证支付凭据；
		if(s==null || s.length==0) return;
		YxTool.log(TAG, "length:"+s.length+", param[0]: "+s[0]);
		try {
			JSONObject json = new JSONObject(s[0]);
			String purchaseData = json.getString("sd");
			String signature = json.getString("st");

			if (!TextUtils.isEmpty(purchaseData)
					&& !TextUtils.isEmpty(signature)) {
				Purchase p = null;
				try {
					p = new Purchase("inapp",
							new String(YxBase64.decode(purchaseData)), signature);
					YxTool.log(TAG, "Purchase:" + p);
					final Purchase finalPurchase = p;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							verifyDeveloperPayload(finalPurchase);
						}
					});
				} catch (JSONException e) {
					// nothing to do here
				} catch (YxBase64Exception e) {
					// nothing to do here
				}
			}
		} catch (JSONException e) {
			// nothing to do here
		}
	}
    
	public void GGPay(String prodId, String cookie, String userId) {
		YxTool.log(TAG, "prodId: "+prodId);
		GameUtil.cookie = cookie;
		mHelper.launchPurchaseFlow(this, prodId, RC_REQUEST, mPurchaseFinishedListener, userId);
	}
	
	abstract public String GetPublicKey();
	abstract public String GetProjName();
	abstract public String GetPayUrl();
    
}
