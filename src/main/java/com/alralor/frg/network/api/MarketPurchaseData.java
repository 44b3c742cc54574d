package com.alralor.frg.network.api;

import java.util.List;
import java.util.Map;

/**
 * The signed purchase data Market sends: the request's nonce and its orders, each a map of the
 * order's fields (notificationId, productId, ...).
 */
public class MarketPurchaseData {

	private long nonce;
	private List<Map<String, String>> orders;

	public long getNonce() {
		return nonce;
	}

	public void setNonce(long nonce) {
		this.nonce = nonce;
	}

	public List<Map<String, String>> getOrders() {
		return orders;
	}

	public void setOrders(List<Map<String, String>> orders) {
		this.orders = orders;
	}
}
