/*
 * Stand-in for Amazon IAP's fulfillment result (the Amazon IAP SDK is not served here).
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
	/**
	 * Only FULFILLED; the real enum also has UNAVAILABLE.
	 */
	FULFILLED
}
