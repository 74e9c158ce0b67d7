/*
 * Stand-in for Amazon IAP's product data response (the Amazon IAP SDK is not served here).
 */
package com.amazon.device.iap.model;

import java.util.Map;

/**
 * Has no request status or unavailable SKUs, unlike the real response.
 */
public final class ProductDataResponse {
	private final Map<String, Product> productData;

	public ProductDataResponse(Map<String, Product> productData) {
		this.productData = productData;
	}

	public Map<String, Product> getProductData() {
		return productData;
	}
}
