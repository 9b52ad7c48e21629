/*
 * Relays in-app purchases between the game and the store's billing service. BillingService feeds
 * the service in through setService and the store's broadcasts through onStoreBroadcast. Every
 * store call goes through send, which returns null when no store is bound or the remote call
 * throws, so setService must have supplied a service before any request can reach the store. A
 * purchase starts when requestPurchase launches the store's PendingIntent. IN_APP_NOTIFY then
 * triggers GET_PURCHASE_INFORMATION, and the answer comes back as PURCHASE_STATE_CHANGED.
 * purchaseStateChanged parses it, reports to the completed handler and confirms the notification
 * ids.
 */
package net.norrevex.ipetjames;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the store that BillingService binds (in-app billing, version 1) and reports each
 * purchase to the completed handler: what 0 with PaymentData when the store reports the purchase
 * state, what 1 when the purchase fails. With no store bound, billing is unsupported and every
 * purchase fails.
 */
public class BillingHelper {
	private static final String TAG = "BillingHelper";
	/**
	 * Compared with each RESPONSE_CODE; send's callers read a missing code as -1, so it counts as
	 * a failure.
	 */
	private static final int RESULT_OK = 0;

	/**
	 * Volatile so a service set from BillingService's callbacks is seen by any thread calling
	 * send; send reads it once into a local so its null check and its call use the same instance.
	 */
	private static volatile IMarketBillingService mService = null;
	private static volatile Context mContext = null;
	/**
	 * While null, both the success message and the failure message are dropped, because failed and
	 * purchaseStateChanged check it first.
	 */
	private static Handler mCompletedHandler = null;

	/**
	 * Holds the last order of the most recently parsed PURCHASE_STATE_CHANGED; nothing here clears
	 * it.
	 */
	public static Purchase latestPurchase = null;

	/**
	 * Sent as the obj of message what 0, holding the JSON and signature exactly as the store sent
	 * them, unparsed.
	 */
	public static class PaymentData {
		public String signedData;
		public String signature;
	}

	/**
	 * One order taken from the signed JSON's "orders" array.
	 */
	public static class Purchase {
		public String productId;
		public int purchaseState;

		// Purchase state 0 is purchased, 1 canceled, 2 refunded.
		public boolean isPurchased() {
			return purchaseState == 0;
		}
	}

	// BillingService hands itself over when created and the store once connected.
	static void setService(Context context, IMarketBillingService service) {
		// Called with (this, null) on create, (this, stub) on connect and (null, null) on destroy,
		// so the context is known before the store is.
		mContext = context;
		mService = service;
	}

	public static void setCompletedHandler(Handler handler) {
		mCompletedHandler = handler;
	}

	public static boolean isBillingSupported() {
		// The request bundle starts empty; send adds the method, API version and package. A null
		// response, from no store or a RemoteException, gives false.
		Bundle response = send("CHECK_BILLING_SUPPORTED", new Bundle());
		return response != null && response.getInt("RESPONSE_CODE", -1) == RESULT_OK;
	}

	public static void requestPurchase(Context context, String sku) {
		Bundle request = new Bundle();
		request.putString("ITEM_ID", sku);
		Bundle response = send("REQUEST_PURCHASE", request);
		// A null response is checked before getParcelable. On the next line the purchase null test
		// comes first, so response.getInt never runs when response is null.
		PendingIntent purchase = response == null ? null : (PendingIntent) response.getParcelable("PURCHASE_INTENT");
		if (purchase == null || response.getInt("RESPONSE_CODE", -1) != RESULT_OK) {
			failed();
			return;
		}
		try {
			// Only launches the store's screen, with an empty fill-in intent and no flags; the
			// outcome arrives later as a broadcast, not here.
			context.startIntentSender(purchase.getIntentSender(), new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "can't start the purchase : " + e);
			failed();
		}
	}

	public static void stopService() {
		Context context = mContext;
		if (context != null) {
			// Stopping the service runs BillingService.onDestroy, which unbinds the store and
			// clears mService and mContext.
			context.stopService(new Intent(context, BillingService.class));
		}
	}

	// The store's broadcasts, received by BillingService.
	static void onStoreBroadcast(Intent intent) {
		String action = intent.getAction();
		if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			// A broadcast without response_code defaults to RESULT_OK, so it is ignored rather
			// than failing the purchase.
			int code = intent.getIntExtra("response_code", RESULT_OK);
			if (code != RESULT_OK) {
				Log.w(TAG, "store refused request " + intent.getLongExtra("request_id", -1) + " : " + code);
				failed();
			}
		} else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			Bundle request = new Bundle();
			// Each request gets a fresh SecureRandom nonce.
			request.putLong("NONCE", new SecureRandom().nextLong());
			// One notification id per broadcast, packed as a one-element array.
			request.putStringArray("NOTIFY_IDS", new String[] { intent.getStringExtra("notification_id") });
			// The response is ignored; the purchase data itself comes back as a
			// PURCHASE_STATE_CHANGED broadcast.
			send("GET_PURCHASE_INFORMATION", request);
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			purchaseStateChanged(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
		}
	}

	private static void purchaseStateChanged(String signedData, String signature) {
		ArrayList<String> notifyIds = new ArrayList<String>();
		Purchase purchase = null;
		try {
			// A missing "orders" array leaves purchase null, so the method returns without sending
			// any message.
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// Each order overwrites purchase. With two orders only the second is reported, but
				// every order's notificationId is collected. purchaseState is stored, not tested,
				// so message 0 goes out for any state.
				purchase = new Purchase();
				purchase.productId = order.getString("productId");
				purchase.purchaseState = order.getInt("purchaseState");
				if (order.has("notificationId")) {
					notifyIds.add(order.getString("notificationId"));
				}
			}
		} catch (JSONException | NullPointerException e) {
			// Malformed JSON, or an order lacking productId or purchaseState, fails the purchase;
			// then latestPurchase is unchanged and nothing is confirmed.
			Log.e(TAG, "bad purchase data : " + e);
			failed();
			return;
		}
		if (purchase == null) {
			return;
		}

		latestPurchase = purchase;
		PaymentData data = new PaymentData();
		data.signedData = signedData;
		data.signature = signature;
		if (mCompletedHandler != null) {
			// what 0 with the raw data as obj; the handler processes it on its own thread.
			mCompletedHandler.obtainMessage(0, data).sendToTarget();
		}

		// Confirmation is sent only after the handler message. Orders without a notificationId are
		// never confirmed, and an empty list skips the call.
		if (!notifyIds.isEmpty()) {
			Bundle request = new Bundle();
			request.putStringArray("NOTIFY_IDS", notifyIds.toArray(new String[0]));
			send("CONFIRM_NOTIFICATIONS", request);
		}
	}

	/**
	 * The caller's bundle is modified in place: three keys are added before it is sent.
	 */
	private static Bundle send(String method, Bundle request) {
		IMarketBillingService service = mService;
		if (service == null) {
			Log.w(TAG, method + " : no store bound");
			return null;
		}
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", mContext.getPackageName());
		try {
			return service.sendBillingRequest(request);
		} catch (RemoteException e) {
			Log.e(TAG, method + " fail : " + e);
			return null;
		}
	}

	/**
	 * what 1 carries no obj; it is the only failure signal the handler receives.
	 */
	private static void failed() {
		if (mCompletedHandler != null) {
			mCompletedHandler.sendEmptyMessage(1);
		}
	}
}
