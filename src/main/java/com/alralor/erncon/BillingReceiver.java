/*
 * Turns the three Market billing broadcasts into requests that start BillingService. A
 * purchase-state change carries the signed data and its signature, an in-app notify carries its
 * notification id, and a response code carries the request id and the code. Any other action
 * returns before startService, so nothing starts.
 */
package com.alralor.erncon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Market billing broadcasts and hands each to BillingService as the matching action,
 * with the extras it reads.
 */
public class BillingReceiver extends BroadcastReceiver
{
	/**
	 * Market's response codes; the ordinal is the code Market sends.
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		final Intent service = new Intent(context, BillingService.class);

		if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			service.setAction(BillingService.ACTION_HANDLE_PURCHASE);
			service.putExtra("inapp_signed_data", intent.getStringExtra("inapp_signed_data"));
			service.putExtra("inapp_signature", intent.getStringExtra("inapp_signature"));
		} else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			service.setAction(BillingService.ACTION_GET_PURCHASE_INFO);
			service.putExtra("notification_id", intent.getStringExtra("notification_id"));
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			service.setAction(BillingService.ACTION_RESPONSE_CODE);
			service.putExtra("request_id", intent.getLongExtra("request_id", -1));
			// A missing request_id reads as -1. A missing response_code reads as RESULT_ERROR's
			// ordinal, 6, so BillingService sees an absent code as an error.
			service.putExtra("response_code", intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal()));
		} else {
			return;
		}
		context.startService(service);
	}
}
