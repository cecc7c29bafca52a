/*
 * Binds to Google Play's in-app billing service and wraps its calls for setup, owned-purchase
 * queries, purchases and consumption, each reporting through a listener with an IabResult.
 * startSetup must come first, because it fills mService, which the later calls read. A query,
 * purchase or consume made before the service connects, or after it disconnects, reaches its
 * listener as IABHELPER_ERROR once the null access is caught. Queries and consumes run on a new
 * thread and post their listener to the main looper. A purchase starts in launchPurchaseFlow and
 * ends in handleActivityResult, linked by mRequestCode and mPurchaseListener, and is checked by
 * verifyPurchase before it is reported.
 */
package com.yx.gg;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.YXCom.extend.YxBase64;
import com.YXCom.extend.YxTool;
import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/** Talks to Google Play's billing service (in-app billing API version 3) for GGBaseAct. */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	/**
	 * Codes made here rather than by the service: -1000 for a failed call or bad data, -1003 for a
	 * purchase whose signature does not verify.
	 */
	public static final int IABHELPER_ERROR = -1000;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final String ITEM_TYPE_INAPP = "inapp";
	static final int API_VERSION = 3;
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String TAG = "IabHelper";

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Query and consume results are posted here so their listeners run on the main thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * State of the one purchase in flight: a second launchPurchaseFlow overwrites both, and
	 * handleActivityResult clears the listener as it reports.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** base64PublicKey: the app's X.509 RSA key from Google Play, which verifies each purchase. */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) YxTool.log(TAG, msg);
	}

	/**
	 * The listener is called once: at once with -1000 when binding is refused, otherwise on
	 * connection with the service's isBillingSupported code, or -1000 if that call throws.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = IABHELPER_ERROR;
				}
				logDebug("Billing supported: " + response);
				listener.onIabSetupFinished(new IabResult(response, "Billing v3 support."));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(IABHELPER_ERROR, "Billing service unavailable."));
		}
	}

	/** Reads the owned purchases off the calling thread; the listener gets those that verify, on the main thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = owned.getInt(RESPONSE_CODE);
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The response is tested first, so a non-OK answer never reads the lists and
					// leaves the inventory empty; the lists pair by index, with signatures.get(i)
					// signing data.get(i).
					for (int i = 0; response == BILLING_RESPONSE_RESULT_OK && i < data.size(); i++) {
						// A purchase that fails verification is dropped without changing the
						// result, so the query can succeed with fewer purchases than the service
						// listed.
						if (verifyPurchase(data.get(i), signatures.get(i))) {
							inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
						}
					}
					result = new IabResult(response, "Inventory refresh.");
				} catch (Exception e) {
					// Any exception, such as a null mService or JSON the Purchase constructor
					// rejects, gives -1000 together with the purchases added before it.
					result = new IabResult(IABHELPER_ERROR, "Error refreshing inventory: " + e);
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	/** Starts Google Play's buy screen; its result comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buy.getInt(RESPONSE_CODE);
			// A refusal, such as 1 from a service that sells nothing, is reported at once without
			// touching the pending-purchase state.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// Stored only once the service has given a buy intent; handleActivityResult accepts
			// only a result carrying this request code.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to buy " + sku + ": " + e), null);
		}
	}

	/** Returns false for a result that is not the purchase's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A repeated result is refused too: the listener is cleared before it is called, so the
		// same request code a second time returns false.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		// A missing RESPONSE_CODE extra counts as 0 (OK), whereas a missing Intent counts as
		// -1000.
		int response = data == null ? IABHELPER_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
		Purchase purchase = null;
		// The first failing check decides: a resultCode other than RESULT_OK reports 1 even
		// without data, then missing data gives -1000, a failed signature -1003, and unparsable
		// JSON -1000. Example: RESULT_OK with one purchase's JSON and another's signature gives
		// -1003 and a null purchase.
		if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled.");
		} else if (response != BILLING_RESPONSE_RESULT_OK || purchaseData == null || signature == null) {
			result = new IabResult(IABHELPER_ERROR, "Purchase failed, response " + response);
		} else if (!verifyPurchase(purchaseData, signature)) {
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
		} else {
			try {
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
			} catch (Exception e) {
				result = new IabResult(IABHELPER_ERROR, "Bad purchase data: " + e);
			}
		}
		// The Purchase is non-null only when the result is success.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Consumes the purchase off the calling thread; the listener is called on the main thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response;
				try {
					response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				} catch (Exception e) {
					// A thrown call, including one on a null mService, still reaches the listener
					// as -1000.
					response = IABHELPER_ERROR;
				}
				final IabResult result = new IabResult(response, "Consume of " + purchase.getSku());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/** SHA1withRSA over the purchase JSON, checked against the public key. */
	boolean verifyPurchase(String signedData, String signature) {
		// Starting false means any exception below, such as bad Base64 or a key that is not X.509
		// RSA, ends as a failed check.
		boolean verified = false;
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(YxBase64.decode(mSignatureBase64))));
			sig.update(signedData.getBytes());
			verified = sig.verify(YxBase64.decode(signature));
		} catch (Exception e) {
			logDebug("Signature check: " + e);
		}
		// Written whether or not debug logging is on, together with the purchase JSON that failed.
		if (!verified) YxTool.log(TAG, "Signature verification failed: " + signedData);
		return verified;
	}

	public void dispose() {
		// Clearing the connection makes a second dispose a no-op, and clearing mService makes
		// later service calls fail with -1000.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}
}
