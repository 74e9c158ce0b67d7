/*
 * Stand-in for Google Play's in-app billing service, the binder that the anjlab library binds
 * (Google Play is not to be had here). Billing is supported; no product is listed and nothing is
 * paid until a test's own call records a product with its price or a purchase. Purchases carry no
 * signature: no key exists for them.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps prices and owned purchases per instance, and getBuyIntent records the SKU that
 * purchaseScreenResult later reports on. Purchases are returned with empty signatures, whereas
 * Google Play signs each purchase's data.
 */
public class StandInBillingService extends IInAppBillingService.Stub {
	private static final int OK = 0, USER_CANCELED = 1, SERVICE_UNAVAILABLE = 2,
			BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, String> prices = new HashMap<>();
	private final Map<String, JSONObject> owned = new LinkedHashMap<>(); // sku -> purchase data
	private boolean available = true;
	private String onPurchaseScreen;

	public StandInBillingService(Context context) {
		this.context = context;
	}

	/** For tests: the store lists this product at this price. */
	public void addProduct(String sku, String price) {
		prices.put(sku, price);
	}

	/** For tests: the user has paid for this product. */
	public void addPurchase(String sku) {
		try {
			owned.put(sku, new JSONObject().put("orderId", UUID.randomUUID().toString())
					.put("packageName", context.getPackageName()).put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("purchaseToken", UUID.randomUUID().toString()));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** For tests: whether the store can be reached. */
	public void setAvailable(boolean available) {
		this.available = available;
	}

	/** What the purchase screen hands back to the activity: the purchase if it was paid. */
	public Intent purchaseScreenResult() {
		JSONObject data = owned.get(onPurchaseScreen);
		Intent result = new Intent().putExtra("RESPONSE_CODE", data == null ? USER_CANCELED : OK);
		if (data != null) {
			result.putExtra("INAPP_PURCHASE_DATA", data.toString()).putExtra("INAPP_DATA_SIGNATURE", "");
		}
		return result;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// The API version and product type are ignored, so this answers OK for any of them,
		// whereas Google Play rejects versions it does not support.
		return available ? OK : SERVICE_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		if (!available) return response(SERVICE_UNAVAILABLE);
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if ("inapp".equals(type) && prices.containsKey(sku)) {
				details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":"
						+ JSONObject.quote(prices.get(sku)) + "}");
			}
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		if (!available) return response(SERVICE_UNAVAILABLE);
		if (!prices.containsKey(sku)) return response(ITEM_UNAVAILABLE);
		if (owned.containsKey(sku)) return response(ITEM_ALREADY_OWNED);
		onPurchaseScreen = sku;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE")
				.setPackage("com.android.vending").putExtra("sku", sku);
		Bundle bundle = response(OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		if (!available) return response(SERVICE_UNAVAILABLE);
		ArrayList<String> data = new ArrayList<>();
		// Only "inapp" purchases are returned, so "subs" always gives an empty list. No
		// continuation token is ever added, so every purchase comes back in one page.
		if ("inapp".equals(type)) {
			for (JSONObject purchase : owned.values()) data.add(purchase.toString());
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST",
				new ArrayList<>(Collections.nCopies(data.size(), "")));
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (!available) return SERVICE_UNAVAILABLE;
		for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
			if (purchase.getValue().optString("purchaseToken").equals(purchaseToken)) {
				owned.remove(purchase.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	@Override
	public int stub(int apiVersion, String packageName, String type) {
		// This method and the ones below always answer BILLING_UNAVAILABLE, unlike Google Play,
		// which serves these calls.
		return BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
			String newSku, String type, String developerPayload) {
		return response(BILLING_UNAVAILABLE);
	}

	@Override
	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
			String developerPayload, Bundle extraParams) {
		return response(BILLING_UNAVAILABLE);
	}

	@Override
	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type,
			String continuationToken, Bundle extraParams) {
		return response(BILLING_UNAVAILABLE);
	}

	@Override
	public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type,
			Bundle extraParams) {
		return BILLING_UNAVAILABLE;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
