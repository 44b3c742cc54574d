/*
 * Connects the app to the market billing service and relays billing requests and results between
 * incoming intents and one static listener. onCreate binds to the market service, and
 * onStartCommand turns each action into either a direct listener call or a Callable on a
 * two-thread pool. Each Callable builds a bundle with makeRequestBundle, then blocks in
 * waitForValidMarketService until MarketServiceConnection has set market and notified marketSync,
 * and only then sends. Every action except CONFIRM_NOTIFICATIONS is ignored while no listener is
 * registered. knownNonces is shared between GetPurchaseInformation, which adds to it, and
 * notifyPurchaseComplete, which receives it.
 */
package com.alralor.erncon;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Custom in-app billing implementation: binds to the market billing service and
 * forwards billing requests and results to a registered listener.
 */
public class BillingService extends Service
{
	/**
	 * Intent actions matched in onStartCommand; each one selects exactly one branch there.
	 */
	public static final String ACTION_QUERY_BILLING_SUPPORTED = "com.alralor.erncon.QUERY_BILLING_SUPPORTED",
								ACTION_REQUEST_PURCHASE = "com.alralor.erncon.REQUEST_PURCHASE",
								ACTION_RESPONSE_CODE = "com.alralor.erncon.RESPONSE_CODE",
								ACTION_GET_PURCHASE_INFO = "com.alralor.erncon.GET_PURCHASE_INFO",
								ACTION_HANDLE_PURCHASE = "com.alralor.erncon.HANDLE_PURCHASE",
								ACTION_CONFIRM_NOTIFICATIONS = "com.alralor.erncon.CONFIRM_NOTIFICATIONS";

	// This is the action we use to bind to the MarketBillingService.
	static final String IN_APP_BILLING_SERVICE_ACTION =
	"com.android.vending.billing.MarketBillingService.BIND";

	/**
	 * Keys of the request and response bundles exchanged with the market service;
	 * makeRequestBundle always fills the method, API version and package name keys.
	 */
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST",
								BILLING_REQUEST_API_VERSION = "API_VERSION",
								BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME",
								BILLING_REQUEST_ITEM_ID = "ITEM_ID",
								BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD",
								BILLING_REQUEST_NONCE = "NONCE",
								BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS",
								BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID",
								BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";

	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";

	/**
	 * Default read back when a response bundle has no REQUEST_ID; the Callables compare against it
	 * to decide whether to log a warning.
	 */
	public static long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	// interface to a custom object that handles when in-app purchases complete
	public interface Listener
	{
		/**
		 * Receives the live knownNonces set, the same one GetPurchaseInformation adds each nonce
		 * to before it sends its request.
		 */
		public abstract void notifyPurchaseComplete(Set<Long> knownNonces, String signedData, String signature);

		/**
		 * The Future completes when CheckBillingSupported finishes on the pool, so calling get()
		 * on it can block until the market service is bound.
		 */
		public abstract void notifyBillingSupported(Future<Boolean> result);

		public abstract void notifyResponseCode(long result, int responseCode);

		public abstract void notifyRequestPurchaseReady(Future<Bundle> result);
	}

	/**
	 * Null until onCreate binds and again after onDestroy unbinds, which keeps the service from
	 * binding twice.
	 */
	protected MarketServiceConnection marketConnection;

	/**
	 * Written by MarketServiceConnection and read by pool threads only after
	 * waitForValidMarketService has seen it non-null.
	 */
	protected IMarketBillingService market;

	private final Object marketSync = new Object();

	/**
	 * Static, so it is shared by every instance of the service, and registerBillingListener
	 * replaces any earlier listener.
	 */
	private static Listener listener;

	/* Interface to handle when in-app purchases complete */
	public static void registerBillingListener(final Listener listener) {
		BillingService.listener = listener;
	}

	private static final String LOG_TAG = BillingService.class.getSimpleName();

	public static final LinkedBlockingQueue<Object> billingResponseQueue = new LinkedBlockingQueue<Object>();

	/**
	 * Two threads, so at most two market requests run at once and further ones wait in the pool's
	 * queue.
	 */
	private final ExecutorService threadPool = Executors.newFixedThreadPool(2);

	private final SecureRandom random = new SecureRandom();

	/**
	 * Synchronized because pool threads add nonces while the listener may read the set on another
	 * thread.
	 */
	private final Set<Long> knownNonces = Collections.synchronizedSet(new HashSet<Long>());

	@Override
	public void onCreate() {
		super.onCreate();

		if (marketConnection == null) {
			marketConnection = new MarketServiceConnection();
			// With BIND_AUTO_CREATE the market service is started if needed; the connection
			// callback arrives later, so market stays null until then.
			bindService(new Intent(IN_APP_BILLING_SERVICE_ACTION), marketConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (marketConnection != null) {
			unbindService(marketConnection);
			marketConnection = null;
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Returning null means clients cannot bind; requests arrive only as start intents.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		try {
			if (intent != null) {
				final String action = intent.getAction();

				if (ACTION_REQUEST_PURCHASE.equals(action)) {
					final String productId = intent.getStringExtra("productId");
					// A missing extra reads as 0, which skips the request; a nonce such as 42 is
					// sent as the string "42" in the developer payload.
					final long ernconNonce = intent.getLongExtra("ernconNonce", 0);
					if(productId != null && listener != null && ernconNonce != 0)
						listener.notifyRequestPurchaseReady(threadPool.submit(new RequestPurchase(productId, String.valueOf(ernconNonce))));
				} else if (ACTION_RESPONSE_CODE.equals(action)) {
					if(listener != null)
						listener.notifyResponseCode(intent.getLongExtra("request_id", 0), intent.getIntExtra("response_code", BillingReceiver.ResponseCode.RESULT_ERROR.ordinal()));
				} else if (ACTION_QUERY_BILLING_SUPPORTED.equals(action)) {
					if(listener != null)
						listener.notifyBillingSupported(threadPool.submit(new CheckBillingSupported()));
				} else if (ACTION_GET_PURCHASE_INFO.equals(action)) {
			        final String notifyId = intent.getStringExtra("notification_id");
			        if(listener != null)
			        	threadPool.submit(new GetPurchaseInformation(notifyId));
				} else if (ACTION_HANDLE_PURCHASE.equals(action)) {
			        final String signedData = intent.getStringExtra("inapp_signed_data");
			        final String signature = intent.getStringExtra("inapp_signature");
			        if(signedData != null && signature != null && listener != null)
			        	listener.notifyPurchaseComplete(knownNonces, signedData, signature);
				} else if (ACTION_CONFIRM_NOTIFICATIONS.equals(action)) {
			        final String[] notifyIds = intent.getStringArrayExtra("notifyIds");
			        if(notifyIds != null)
			        	threadPool.submit(new ConfirmNotifications(notifyIds));
				}
			}
		} catch (final Exception ex) {
			// Any exception from one intent is logged here, so the next intent is still handled.
			Log.e(LOG_TAG, "Unexpected error while handling service intent", ex);
		}

		// START_STICKY lets the system restart the service with a null intent, which the null
		// check above ignores.
		return START_STICKY;
	}

	/**
	 * Re-checks market every 500 ms or when notified, and returns only once it is non-null.
	 */
	protected void waitForValidMarketService() {
		synchronized (marketSync) {
			while(market == null)
				try { marketSync.wait(500); } catch (InterruptedException e) {}
		}
	}

	protected Bundle makeRequestBundle(final String method) {
		final Bundle request = new Bundle();
		request.putString(BILLING_REQUEST_METHOD, method);
		// API version 1 is sent with every request.
		request.putInt(BILLING_REQUEST_API_VERSION, 1);
		request.putString(BILLING_REQUEST_PACKAGE_NAME, getPackageName());
		return request;
	}

	class ConfirmNotifications implements Callable<Bundle> {
		private final String[] notifyIds;

		ConfirmNotifications(final String[] notifyIds) {
			this.notifyIds = notifyIds;
		}

		public Bundle call() throws Exception
		{
			final Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray(BILLING_REQUEST_NOTIFY_IDS, notifyIds);
			waitForValidMarketService();					
			Bundle response = market.sendBillingRequest(request);
			if (response != null)
			{
				long requestId = response.getLong(BILLING_RESPONSE_REQUEST_ID, BILLING_RESPONSE_INVALID_REQUEST_ID);
				Log.i(LOG_TAG, "Confirmed notifications: " + requestId);
				if (requestId == BILLING_RESPONSE_INVALID_REQUEST_ID)
					Log.w(LOG_TAG, "Unexpected error when confirming notifications: " + requestId);
			}
			else
			{
				response = null;
				Log.w(LOG_TAG, "Response from market was null!");
			}

			return response;
		}
	}

	class GetPurchaseInformation implements Callable<Bundle> {
		private final String notifyId;

		GetPurchaseInformation(final String notifyId) {
			this.notifyId = notifyId;
		}

		public Bundle call() throws Exception
		{
			// The nonce is recorded before the request goes out, so it is already in knownNonces
			// when the signed purchase data comes back through ACTION_HANDLE_PURCHASE.
			final long nonce = random.nextLong();
			knownNonces.add(nonce);

			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong(BILLING_REQUEST_NONCE, nonce);
			request.putStringArray(BILLING_REQUEST_NOTIFY_IDS, new String[] { notifyId });
			waitForValidMarketService();					
			Bundle response = market.sendBillingRequest(request);
			if (response != null)
			{
				long requestId = response.getLong(BILLING_RESPONSE_REQUEST_ID, BILLING_RESPONSE_INVALID_REQUEST_ID);
				if (requestId == BILLING_RESPONSE_INVALID_REQUEST_ID)
					Log.w(LOG_TAG, "Unexpected error when getting purchase info: " + requestId);
			}
			else
			{
				response = null;
				Log.w(LOG_TAG, "Response from market was null!");
			}

			return response;
		}
	}

	class CheckBillingSupported implements Callable<Boolean> {
		CheckBillingSupported() {}

		public Boolean call() throws Exception
		{
			final Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			waitForValidMarketService();
			final Bundle response = market.sendBillingRequest(request);
			final int responseCode = response.getInt(BILLING_RESPONSE_RESPONSE_CODE);

			// Compares against the ordinal of RESULT_OK, so the order of ResponseCode must match
			// the market's integer codes.
			final boolean success = responseCode == BillingReceiver.ResponseCode.RESULT_OK.ordinal();
			Log.d(LOG_TAG, "Market billing supported: " + success);
			return success;
		}
	}

	class RequestPurchase implements Callable<Bundle>
	{
		private final String productId, ernconNonce;

		RequestPurchase(final String productId, final String ernconNonce) {
			this.productId = productId;
			this.ernconNonce = ernconNonce;
		}

		public Bundle call() throws Exception
		{
			final Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(BILLING_REQUEST_ITEM_ID, productId);
			
			// The caller's nonce travels as the developer payload.
			request.putString(BILLING_REQUEST_DEVELOPER_PAYLOAD, ernconNonce);
			waitForValidMarketService();
			Bundle response = market.sendBillingRequest(request);
			if (response != null)
			{
				long requestId = response.getLong(BILLING_RESPONSE_REQUEST_ID, BILLING_RESPONSE_INVALID_REQUEST_ID);
				if (requestId == BILLING_RESPONSE_INVALID_REQUEST_ID)
					Log.w(LOG_TAG, "Unexpected error when requesting purchase: " + requestId);
			}
			else
			{
				response = null;
				Log.w(LOG_TAG, "Response from market was null!");
			}

			return response;
		}
	}

	private class MarketServiceConnection implements ServiceConnection
	{
		public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// Converts the raw binder to the service proxy before notifyAll wakes every pool
			// thread waiting on marketSync.
			market = IMarketBillingService.Stub.asInterface(service);
			synchronized (marketSync) {
				marketSync.notifyAll();
			}
		}

		public void onServiceDisconnected(final ComponentName name)
		{
			Log.w(LOG_TAG, "Market Service unexpectedly disconnected");
			// After this, new requests wait again in waitForValidMarketService until a reconnect
			// sets market.
			market = null;
		}
	}
}
