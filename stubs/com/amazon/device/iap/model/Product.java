/*
 * Stand-in for Amazon IAP's product data (the Amazon IAP SDK is not served here).
 */
package com.amazon.device.iap.model;

/**
 * Holds only a price, unlike the real class.
 */
public final class Product {
	private final String price;

	public Product(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
