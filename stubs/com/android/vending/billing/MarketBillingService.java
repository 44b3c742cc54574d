// Stand-in for Android Market's in-app billing service (bound through com.android.vending.billing.MarketBillingService.BIND): billing is supported, and the checkout answers as the user cancelling.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Answers requests as Market does: at once in the returned Bundle, later through the broadcasts
 * RESPONSE_CODE, IN_APP_NOTIFY and PURCHASE_STATE_CHANGED sent to the requesting package.
 */
public class MarketBillingService extends Service {
	public static final String BIND = "com.android.vending.billing.MarketBillingService.BIND";
	private static final String CHECKOUT = "com.android.vending.billing.CHECKOUT";
	private static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_DEVELOPER_ERROR = 5;
	private static final String LOG_TAG = "MarketBillingService";

	/** Whether a checkout pays. It stays false: only code among the tests sets it. */
	static boolean checkoutPays = false;

	private final AtomicLong requestIds = new AtomicLong();
	/** Purchase requests whose checkout has not answered yet, by request id. */
	private final Map<Long, Bundle> checkouts = new ConcurrentHashMap<Long, Bundle>();
	/** Paid orders not yet confirmed, by notification id. */
	private final Map<String, JSONObject> orders = new ConcurrentHashMap<String, JSONObject>();

	private final BroadcastReceiver checkout = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long requestId = intent.getLongExtra("request_id", -1);
			Bundle purchase = checkouts.remove(requestId);
			if (purchase == null)
				return;
			String packageName = purchase.getString("PACKAGE_NAME");
			if (!checkoutPays) {
				respond(packageName, requestId, RESULT_USER_CANCELED);
				return;
			}
			try {
				String notificationId = "notify." + requestId;
				// Orders live only in this service object's map, so they are lost when the service
				// is destroyed, whereas Market keeps them on its servers.
				orders.put(notificationId, new JSONObject().put("notificationId", notificationId)
						.put("orderId", "order." + requestId).put("packageName", packageName)
						.put("productId", purchase.getString("ITEM_ID"))
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", purchase.getString("DEVELOPER_PAYLOAD")));
				respond(packageName, requestId, RESULT_OK);
				sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(packageName)
						.putExtra("notification_id", notificationId));
			}
			catch (JSONException e) {
				Log.e(LOG_TAG, "Could not record order", e);
			}
		}
	};

	private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub() {
		@Override
		public Bundle sendBillingRequest(Bundle request) {
			return handle(request);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(checkout, new IntentFilter(CHECKOUT), Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(checkout);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	Bundle handle(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		long requestId = requestIds.incrementAndGet();
		Bundle response = new Bundle();
		int code = RESULT_OK;
		if (request.getInt("API_VERSION") != 1 || packageName == null) {
			code = RESULT_DEVELOPER_ERROR;
		}
		else if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			requestId = -1;
		}
		else if ("REQUEST_PURCHASE".equals(method) && request.getString("ITEM_ID") != null) {
			// Any ITEM_ID is accepted here, whereas Market answers an item it does not sell with
			// RESULT_ITEM_UNAVAILABLE.
			checkouts.put(requestId, request);
			Intent checkoutIntent = new Intent(CHECKOUT).setPackage(getPackageName()).putExtra("request_id", requestId);
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(this, (int) requestId, checkoutIntent,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
		}
		else if ("GET_PURCHASE_INFORMATION".equals(method) && request.getStringArray("NOTIFY_IDS") != null) {
			try {
				JSONArray found = new JSONArray();
				for (String id : request.getStringArray("NOTIFY_IDS"))
					if (orders.containsKey(id))
						found.put(orders.get(id));
				String signedData = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", found).toString();
				sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
						.putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", MarketSignature.sign(signedData)));
				respond(packageName, requestId, RESULT_OK);
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Could not give purchase information", e);
				code = RESULT_DEVELOPER_ERROR;
			}
		}
		else if ("CONFIRM_NOTIFICATIONS".equals(method) && request.getStringArray("NOTIFY_IDS") != null) {
			for (String id : request.getStringArray("NOTIFY_IDS"))
				orders.remove(id);
			respond(packageName, requestId, RESULT_OK);
		}
		else {
			// Every other request, RESTORE_TRANSACTIONS among them, gives RESULT_DEVELOPER_ERROR
			// here, whereas Market handles RESTORE_TRANSACTIONS.
			code = RESULT_DEVELOPER_ERROR;
		}
		if (code == RESULT_OK && requestId != -1)
			response.putLong("REQUEST_ID", requestId);
		response.putInt("RESPONSE_CODE", code);
		return response;
	}

	private void respond(String packageName, long requestId, int code) {
		sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
				.putExtra("request_id", requestId).putExtra("response_code", code));
	}
}
