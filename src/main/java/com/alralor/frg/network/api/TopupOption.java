/*
 * Holds one Market topup product: its id, its price and the erncoins it grants, as a bean a mapper
 * can fill or code can build in one call.
 */
package com.alralor.frg.network.api;

/**
 * A Market product that buys erncoins (gold).
 */
public class TopupOption {

	private String productId;
	private int price;
	private int erncoins;

	public TopupOption() {
	}

	/**
	 * Sets all three fields at once without range checks, so zero or negative values pass through.
	 */
	public TopupOption(String productId, int price, int erncoins) {
		this.productId = productId;
		this.price = price;
		this.erncoins = erncoins;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getErncoins() {
		return erncoins;
	}

	public void setErncoins(int erncoins) {
		this.erncoins = erncoins;
	}
}
