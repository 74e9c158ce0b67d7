/*
 * Stand-in for Amazon's In-App Purchasing service (the Amazon IAP SDK is not served here). It
 * answers through the registered listener on the main thread. Nothing is listed and nothing is
 * paid until a test's own call records a product or a purchase.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
	public static final boolean IS_SANDBOX_MODE = true;

	private static final UserData USER = new UserData("stand-in-user");
	private static final Map<String, Product> products = new HashMap<>();
	private static final Map<String, Receipt> receipts = new LinkedHashMap<>();
	private static PurchasingListener listener;

	private PurchasingService() {
	}

	/** For tests: forgets every product and purchase. */
	public static void reset() {
		products.clear();
		receipts.clear();
	}

	/** For tests: the store lists this product at this price. */
	public static void recordProduct(String sku, String price) {
		products.put(sku, new Product(price));
	}

	/** For tests: the user has paid for this product. */
	public static void recordPurchase(String sku) {
		receipts.put(sku, new Receipt(UUID.randomUUID().toString(), sku, false));
	}

	/** For tests: the purchase has been cancelled (refunded). */
	public static void cancelPurchase(String sku) {
		Receipt receipt = receipts.get(sku);
		receipts.put(sku, new Receipt(receipt.getReceiptId(), sku, true));
	}

	public static void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	/**
	 * These calls return void, while the real service's calls return a RequestId.
	 */
	public static void getUserData() {
		answer(new Runnable() {
			@Override
			public void run() {
				listener.onUserDataResponse(
						new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, USER));
			}
		});
	}

	public static void getProductData(Set<String> skus) {
		final Map<String, Product> found = new HashMap<>();
		for (String sku : skus) {
			if (products.containsKey(sku)) found.put(sku, products.get(sku));
		}
		answer(new Runnable() {
			@Override
			public void run() {
				listener.onProductDataResponse(new ProductDataResponse(found));
			}
		});
	}

	/**
	 * Ignores reset and returns every recorded receipt each time, while the real service returns
	 * only changes since the last call unless reset is true.
	 */
	public static void getPurchaseUpdates(boolean reset) {
		final ArrayList<Receipt> owned = new ArrayList<>(receipts.values());
		answer(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
						PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, owned));
			}
		});
	}

	public static void purchase(String sku) {
		final Receipt receipt = receipts.get(sku);
		final PurchaseResponse.RequestStatus status = receipt == null || receipt.isCanceled()
				? PurchaseResponse.RequestStatus.FAILED : PurchaseResponse.RequestStatus.SUCCESSFUL;
		answer(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseResponse(new PurchaseResponse(status,
						status == PurchaseResponse.RequestStatus.SUCCESSFUL ? receipt : null, USER));
			}
		});
	}

	/** A fulfilled consumable is used up. */
	public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
		if (result != FulfillmentResult.FULFILLED) return;
		for (Map.Entry<String, Receipt> entry : receipts.entrySet()) {
			if (entry.getValue().getReceiptId().equals(receiptId)) {
				receipts.remove(entry.getKey());
				return;
			}
		}
	}

	private static void answer(Runnable response) {
		new Handler(Looper.getMainLooper()).post(response);
	}
}
