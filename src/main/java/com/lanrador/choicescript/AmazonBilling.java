/*
 * Implements the billing interface on Amazon's in-app purchasing service for a
 * ChoiceScriptActivity, whose page calls the @JavascriptInterface methods. Product ids become SKUs
 * by prefixing the activity's package name and a dot, and turn back into ids by stripping that
 * prefix. Ownership is cached in the "purchases" preferences under "purchase_<id>" keys with a
 * "lastPurchaseChange" timestamp, while flags such as "alreadyRestored", "billingSupported" and
 * "adfreeOverride" live in "settings". Requests go out through PurchasingService and the answers
 * arrive later in the on...Response callbacks, which update the cache and then reload the page or
 * call back into the script. onStart has to run before checkPurchase can answer.
 */
package com.lanrador.choicescript;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class AmazonBilling implements IBilling, PurchasingListener {
	private final ChoiceScriptActivity activity;
	/**
	 * Stays null until onProductDataResponse arrives; until then getPrice answers 'guess'.
	 */
	private Map<String, Product> itemData;
	
	private final String LOG_TAG;
	private final SharedPreferences purchases;
	private final SharedPreferences settings;
	/**
	 * For an activity in package a.b the prefix is "a.b.", so product "adfree" becomes SKU
	 * "a.b.adfree".
	 */
	private final String skuPrefix;

	public AmazonBilling(ChoiceScriptActivity activity, String apiKey) {
		this.activity = activity;
		this.skuPrefix = activity.getClass().getPackage().getName() + ".";

		LOG_TAG = activity.LOG_TAG;
		purchases = activity.getSharedPreferences("purchases", Activity.MODE_PRIVATE);
		settings = activity.getSharedPreferences("settings", Activity.MODE_PRIVATE);

        // Registered once here so that the answers to every later PurchasingService call reach
        // this object.
        PurchasingService.registerListener(activity, this);
	}

	@Override
	public void onStart() {
		Log.v(LOG_TAG, "AmazonBilling onStart, sandbox: " + PurchasingService.IS_SANDBOX_MODE);

		SharedPreferences.Editor editor = settings.edit();
		// Amazon billing is always treated as supported, and setting the checked flag is what lets
		// a later checkPurchase answer instead of deferring.
		editor.putBoolean("alreadyCheckedBillingSupported", true);
		editor.putBoolean("billingSupported", true);
		editor.commit();

        Set<String> productSkus = new HashSet<>();

		for (String product : activity.knownProducts()) {
            productSkus.add(skuPrefix + product);
        }

        // Asynchronous; the result fills itemData in onProductDataResponse.
        PurchasingService.getProductData(productSkus);

		// Replays a product list that checkPurchase deferred before onStart, then clears it so it
		// is not answered twice.
		if (activity.actualProductList != null) {
			checkPurchase(activity.actualProductList);
		}
		activity.actualProductList = null;
	}

	@Override
	public void onStop() {
		Log.v(LOG_TAG, "Billing onStop");
	}

	@Override
	public void onDestroy() {
	}
	
	private String key(String productId) {
		return "purchase_" + productId;
	}

	/**
	 * An SKU without the prefix throws, which ends the response callback that is handling it.
	 */
	private String skuToProduct(String sku) {
	    if (!sku.startsWith(skuPrefix)) {
            throw new RuntimeException("SKU " + sku + " doesn't start with " + skuPrefix);
        }

        return sku.substring(skuPrefix.length());
    }

	@JavascriptInterface
	@Override
	public void forceRestoreTransactions() {
        // Passing true asks for the full purchase history, not only the changes since the last
        // request; the answer arrives in onPurchaseUpdatesResponse.
        PurchasingService.getPurchaseUpdates(true);
	}

	@Override
	public boolean alreadyRestoredTransactions() {
		return settings.getBoolean("alreadyRestored", false);
	}
	
	@Override
	public void maybeRestoreTransactions() {
		// Makes no check of its own, so every caller triggers a full restore.
		forceRestoreTransactions();
	}
	
	public boolean alreadyCheckedBillingSupported() {
		return settings.getBoolean("alreadyCheckedBillingSupported", false);
		
	}

	@Override
	public void maybeCheckBillingSupported() {
		// no-op
	}

	@Override
	public boolean alreadyPurchased(String productId) {
		// Checks run in order: the pre-purchased list, then the ad-free override, then the cached
		// flag, where a missing key counts as not owned.
		for(String prePurchased : activity.prePurchasedProductList) {
			if (prePurchased != null && prePurchased.equals(productId)) {
				return true;
			}
		}
		if ("adfree".equals(productId) && settings.getBoolean("adfreeOverride", false)) {
			return true;
		} else {
			String key = key(productId);
			return purchases.contains(key) && purchases.getBoolean(key, false);
		}
	}

	@Override
	public long getLastPurchaseChange() {
		return purchases.getLong("lastPurchaseChange", 0L);
	}

	@JavascriptInterface
	@Override
	public void checkPurchase(String actualProductList) {
		// A restore is requested on every call, including one that is deferred below.
		maybeRestoreTransactions();
		
		// Before onStart the list is stored and the method returns without calling back.
		if (!alreadyCheckedBillingSupported()) {
			// onStart will call us again
			activity.actualProductList = actualProductList;
			return;
		}
		
		// Builds a JSON object by hand, so the list "a b" with only a owned gives
		// {"billingSupported":true,"a":true,"b":false}; ids are split on single spaces and
		// inserted without escaping.
		StringBuilder query = new StringBuilder("{\"billingSupported\":");
		query.append(settings.getBoolean("billingSupported", true));
		for (String productId : actualProductList.split(" ")) {
			query.append(',');
			boolean owned = alreadyPurchased(productId);
			query.append('\"').append(productId).append("\":").append(owned);
		}
		query.append("}");
		
		activity.callback("checkPurchaseCallback", query.toString());
	}

	@JavascriptInterface
	@Override
	public String purchase(String productId) {
		try {
			// Only the cached flag is consulted here; pre-purchased products and the ad-free
			// override are not.
			boolean alreadyPurchased = purchases.contains(key(productId)) && purchases.getBoolean(key(productId), false);
			if (alreadyPurchased) {
				// An owned product reloads the page instead of starting a second purchase.
				activity.appView.reload();
			} else {
				maybeRestoreTransactions();
				PurchasingService.purchase(skuPrefix + productId);
			}
			return null;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error purchasing product " + productId, e);
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			return trace.toString();
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		Log.v(LOG_TAG, "onPurchaseResponse");
        Log.v(LOG_TAG, "onPurchaseResponse " + response);

        Receipt receipt = response.getReceipt();
		// Without a receipt nothing is recorded, whatever the status was.
		if (receipt == null) return;

		String product = skuToProduct(receipt.getSku());
		PurchaseResponse.RequestStatus status = response.getRequestStatus();
		// ALREADY_PURCHASED counts as owning the product.
		boolean success = status == PurchaseResponse.RequestStatus.SUCCESSFUL ||
            status == PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
		SharedPreferences.Editor editor = purchases.edit();
		Log.v(LOG_TAG, key(product) + ": " + success);
		// A failed response that carries a receipt writes false, clearing any earlier true for
		// that product.
		editor.putBoolean(key(product), success);
		activity.lastPurchaseChange = System.currentTimeMillis();
		editor.putLong("lastPurchaseChange", activity.lastPurchaseChange);
		editor.commit();

		activity.manageAdPurchase();
		if (success) {
			// The consumable "skiponce" only notifies the script and reports the receipt as
			// fulfilled; every other successful product reloads the page.
			if ("skiponce".equals(product)) {
				activity.callback("purchaseCallback");
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
			} else {
				activity.appView.reload();
			}
		} else if (!"adfree".equals(product)) {
			if (activity.isSecondaryActivity()) {
				activity.appView.reload();
			} else {
				activity.callback("restartGame");
			}
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		Log.v(LOG_TAG, "onPurchaseUpdatesResponse");
		Log.v(LOG_TAG, "onPurchaseUpdatesResponse " + response);

        // On a failed request the cache is left as it is and the script gets an error on the UI
        // thread.
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.FAILED) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.callback("restoreCallback", "'error'");
                }
            });

            return;
        }

        boolean purchaseNotificationNeeded = false;
		boolean restartGame = false;
		Set<String> foundKeys = new HashSet<>();
		SharedPreferences.Editor editor = purchases.edit();
        for (Receipt receipt : response.getReceipts()) {
			String key = key(skuToProduct(receipt.getSku()));
			Log.v(LOG_TAG, key + ", cancelled: " + receipt.isCanceled());
			// Cancelled receipts are skipped, so their keys stay out of foundKeys and get revoked
			// below.
			if (receipt.isCanceled()) continue;
			foundKeys.add(key);
			// Only keys that were not already true count as a change.
			if (!purchases.contains(key) || !purchases.getBoolean(key, false)) {
				editor.putBoolean(key, true);
				purchaseNotificationNeeded = true;
			}
		}
		if (purchaseNotificationNeeded) {
			activity.lastPurchaseChange = System.currentTimeMillis();
			editor.putLong("lastPurchaseChange", activity.lastPurchaseChange);
		}
		// Iterates the stored values, not the pending edits; a key the loop above just set is in
		// foundKeys anyway. "skiponce" is never revoked, and revoking "adfree" does not restart
		// the game.
		for (String key : purchases.getAll().keySet()) {
			if (key.startsWith("purchase_") && !"purchase_skiponce".equals(key) && purchases.getBoolean(key, false) && !foundKeys.contains(key)) {
				Log.v(LOG_TAG, "Revoking: " + key);
				editor.putBoolean(key, false);
				if (!"purchase_adfree".equals(key)) {
					restartGame = true;
				}
			}
		}
		editor.commit();
		final boolean actuallyRestartGame = restartGame;
		final boolean actuallyPurchaseNotificationNeeded = purchaseNotificationNeeded;

		activity.manageAdPurchase();
		// A restart takes priority over a plain reload.
		if (actuallyRestartGame) {
			activity.callback("restartGame");
		} else if (actuallyPurchaseNotificationNeeded) {
			activity.appView.reload();
		}
		
		// maybeNag runs 2000 ms later, giving the restart or reload time to happen first.
		activity.appView.postDelayed(new Runnable() {
			@Override
			public void run() {
				activity.maybeNag();
			}
		}, 2000);
		
		// Marked restored only after a response that did not fail.
		SharedPreferences.Editor settingsEditor = settings.edit();
		settingsEditor.putBoolean("alreadyRestored", true);
		settingsEditor.commit();

		// restoreCallback fires only when nothing changed, since otherwise the restart or reload
		// already refreshes the page.
		if (!actuallyRestartGame && !actuallyPurchaseNotificationNeeded) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.callback("restoreCallback");
				}
			});
		}
	}

	@JavascriptInterface
	@Override
	public void getPrice(String productId) {
		// itemData is keyed by SKU, so the prefix is added back before the lookup.
		Product product = itemData != null ? itemData.get(skuPrefix + productId) : null;

		if (product == null) {
			activity.callback("priceCallback", "'guess'");
		} else {
            // The price is wrapped in single quotes to pass as a script string literal, and it is
            // not escaped.
            activity.callback("priceCallback", "'" + product.getPrice() + "'");
		}
	}

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        itemData = response.getProductData();
        Log.v(LOG_TAG, "onItemDataResponse " + itemData);
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
    }

	@Override
	public void consumePurchaseForTesting(String productId) {
        Log.e(LOG_TAG, "AmazonBilling doesn't consumePurchaseForTesting; use the AAA test app");
	}

	@JavascriptInterface
	@Override
	public void updateAdfree(final boolean hasAdfree) {
		// The override is saved first, then the ads are refreshed on the UI thread, because
		// JavaScript interface calls arrive on another thread.
		settings.edit().putBoolean("adfreeOverride", hasAdfree).commit();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.manageAdPurchase();
			}
		});
	}

	@Override
	public boolean handleActivityResult(int requestCode, int responseCode, Intent data) {
		// Returns false for every request, so the activity handles all of its results itself.
		return false;
	}
}
