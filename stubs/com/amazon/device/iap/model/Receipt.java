/*
 * Stand-in for Amazon IAP's purchase receipt (the Amazon IAP SDK is not served here).
 */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only an id, a SKU and a cancelled flag, while the Amazon SDK's receipt also carries a
 * product type and purchase and cancel dates.
 */
public final class Receipt {
	private final String receiptId;
	private final String sku;
	private final boolean canceled;

	public Receipt(String receiptId, String sku, boolean canceled) {
		this.receiptId = receiptId;
		this.sku = sku;
		this.canceled = canceled;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public String getSku() {
		return sku;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public JSONObject toJSON() {
		try {
			return new JSONObject().put("receiptId", receiptId).put("sku", sku)
					.put("canceled", canceled);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
