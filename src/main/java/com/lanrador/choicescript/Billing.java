/*
 * Implements the same billing interface on Google Play through the anjlab BillingProcessor
 * library, using the same "purchases" and "settings" preference layout. The constructor separates
 * paid products from pre-purchased ones and creates a BillingProcessor only when at least one
 * product is paid and a service answers the Play billing bind intent. When the processor reports
 * that it is initialized, onBillingInitialized loads the owned purchases, reconciles the cache in
 * onPurchaseHistoryRestored, and replays any checkPurchase that was deferred until then. Purchases
 * finish in onProductPurchased, and prices come from the listing details fetched during each
 * restore.
 */
package com.lanrador.choicescript;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.lanrador.congresswolf.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Billing implements IBilling, BillingProcessor.IBillingHandler {
	// known products that aren't pre-purchased
	private final ArrayList<String> realProducts = new ArrayList<>();
	/**
	 * Filled during onPurchaseHistoryRestored and keyed by product id; until then getPrice answers
	 * 'guess'.
	 */
	private final Map<String, String> prices = new HashMap<>();
	private final ChoiceScriptActivity activity;
	/**
	 * Stays null when there are no paid products or no Play billing service, so each use checks
	 * for null first.
	 */
	BillingProcessor billingProcessor;
	private final String LOG_TAG;
	private final SharedPreferences purchases;
	private final SharedPreferences settings;
	/**
	 * True when the billing service exists, or when it does not exist and the flavor is a freebie.
	 */
	private boolean billingSupported;

	public Billing(ChoiceScriptActivity activity, String apiKey) {
		this.activity = activity;
		this.LOG_TAG = activity.LOG_TAG;
		purchases = activity.getSharedPreferences("purchases",
				Activity.MODE_PRIVATE);
		settings = activity.getSharedPreferences("settings",
				Activity.MODE_PRIVATE);
		Set<String> free = new HashSet<>(Arrays.asList(activity.prePurchasedProducts()));
		for (String product : activity.knownProducts()) {
			if (!free.contains(product)) {
				realProducts.add(product);
			}
		}
		// With nothing to sell, no processor is created, billingSupported stays false, and the
		// checked flag is not written.
		if (realProducts.isEmpty()) {
			return;
		}

		// Asks the package manager whether any service inside the Play store package handles the
		// billing bind action.
		Intent intent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		List<ResolveInfo> list = activity.getPackageManager()
				.queryIntentServices(intent, 0);
		if (list != null && !list.isEmpty()) {
			billingSupported = true;
			billingProcessor = new BillingProcessor(activity,
					apiKey, this);
		} else {
			// not installed:
			SharedPreferences.Editor editor = settings.edit();
			// Marks billing as checked even though it is missing; checkPurchase then reports
			// billingSupported as false, or as true for a freebie flavor.
			editor.putBoolean("alreadyCheckedBillingSupported", true);
			editor.commit();

			billingSupported = Flavor.currentFlavor().isFreebie();
		}
	}

	@Override
	public void onStart() {
		Log.v(LOG_TAG, "Billing onStart");
		
		// Runs on every start, but returns at once until the processor is initialized.
		forceRestoreTransactions();
	}

	@Override
	public void onStop() {
		Log.v(LOG_TAG, "Billing onStop");
	}

	@Override
	public void onDestroy() {
		Log.v(LOG_TAG, "Billing onDestroy");
		if (billingProcessor != null) {
			billingProcessor.release();
		}
	}
	
	private String key(String productId) {
		return "purchase_" + productId;
	}

	@JavascriptInterface
	@Override
	public void forceRestoreTransactions() {
		if (billingProcessor == null || !billingProcessor.isInitialized()) {
			return;
		}
		// The boolean from the load decides the outcome: true reconciles the cache, false sends an
		// error to the script on the UI thread.
		if (billingProcessor.loadOwnedPurchasesFromGoogle()) {
			onPurchaseHistoryRestored();
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.callback("restoreCallback", "'error'");
				}
			});
		}
	}

	@Override
	public boolean alreadyRestoredTransactions() {
		return settings.getBoolean("alreadyRestored", false);
	}
	
	@Override
	public void maybeRestoreTransactions() {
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
		for(String prePurchased : activity.prePurchasedProductList) {
			if (prePurchased != null && prePurchased.equals(productId)) {
				return true;
			}
		}
		// A freebie flavor owns every product, whatever the cache says.
		if (Flavor.currentFlavor().isFreebie()) {
			return true;
		} else if ("adfree".equals(productId) && settings.getBoolean("adfreeOverride", false)) {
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
		Log.v(LOG_TAG, "checkPurchase: " + actualProductList);
		
		// While the processor is still starting, the list is stored for onBillingInitialized to
		// replay; without a processor the answer comes at once.
		if (billingSupported && billingProcessor != null && !billingProcessor.isInitialized()) {
			Log.v(LOG_TAG, "checkPurchase: billing supported but not initialized, try again later");
			activity.actualProductList = actualProductList;
			return;
		}
		
		StringBuilder query = new StringBuilder("{\"billingSupported\":");
		query.append(billingSupported);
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
		// Without a processor, no purchase starts and the same null comes back as for a started
		// one.
		if (billingProcessor == null) {
			return null;
		}
		try {
			boolean alreadyPurchased = purchases.contains(key(productId)) && purchases.getBoolean(key(productId), false);
			if (alreadyPurchased) {
				activity.appView.reload();
			} else {
				maybeRestoreTransactions();
				billingProcessor.purchase(activity, productId);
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
	public boolean handleActivityResult(int requestCode, int responseCode,
			Intent data) {
		if (billingProcessor == null) {
			return false;
		}
		// Forwarded so the library can finish its purchase flow, which ends in onProductPurchased.
		return billingProcessor.handleActivityResult(requestCode, responseCode,
				data);
	}

	@JavascriptInterface
	@Override
	public void getPrice(String productId) {
		String price = prices.get(productId);
		if (price == null) {
			price = "guess";
		}
		activity.callback("priceCallback", "'" + price + "'");
	}

	@Override
	public void onProductPurchased(String productId,
			TransactionDetails details) {
		// "skiponce" is consumed right away and never cached, so it can be bought again.
		if ("skiponce".equals(productId)) {
			billingProcessor.consumePurchase(productId);
			activity.callback("purchaseCallback");
		} else {
			SharedPreferences.Editor editor = purchases.edit();
			editor.putBoolean(key(productId), true);
			activity.lastPurchaseChange = System.currentTimeMillis();
			editor.putLong("lastPurchaseChange", activity.lastPurchaseChange);
			editor.commit();

			activity.manageAdPurchase();
			activity.appView.reload();
		}
	}

	@Override
	public void onPurchaseHistoryRestored() {
		Log.v(LOG_TAG, "onPurchaseHistoryRestored");
		List<SkuDetails> skuDetailsList =
				billingProcessor.getPurchaseListingDetails(realProducts);
		if (skuDetailsList == null) {
			Log.e(LOG_TAG, "null skuDetailsList; failure");
			activity.runOnUiThread(new Runnable() {@Override public void run() {
				activity.callback("restoreCallback", "'error'");
			}});
			return;
		}
		
		// Set before reconciling, and set again after the commit below.
		SharedPreferences.Editor settingsEditor = settings.edit();
		settingsEditor.putBoolean("alreadyRestored", true);
		settingsEditor.commit();

		Set<String> foundKeys = new HashSet<>();
		
		boolean purchaseNotificationNeeded = false;
		boolean restartGame = false;
		
		SharedPreferences.Editor editor = purchases.edit();
		
		Log.v(LOG_TAG, "getting sku details list");

		Map<String,SkuDetails> detailsMap = new HashMap<>();
		for (SkuDetails d : skuDetailsList) {
			detailsMap.put(d.productId, d);
		}

		for (String productId : activity.knownProducts()) {
			SkuDetails d = detailsMap.get(productId);
			// Only products that came back with details are checked, so a cached product missing
			// from the details is left out of foundKeys and revoked below.
			if (d != null) {
				prices.put(productId, d.priceText);
				
				boolean purchased = billingProcessor.isPurchased(productId);
				Log.v(LOG_TAG, productId + ": " + purchased);
				if (purchased) {
					String key = key(productId);
					foundKeys.add(key);
					if (!purchases.contains(key) || !purchases.getBoolean(key, false)) {
						editor.putBoolean(key, true);
						purchaseNotificationNeeded = true;
					}
				}
			}
		}
		if (purchaseNotificationNeeded) {
			activity.lastPurchaseChange = System.currentTimeMillis();
			editor.putLong("lastPurchaseChange", activity.lastPurchaseChange);
		}

		// Unlike the Amazon version, any revocation, "adfree" included, triggers a restart.
		for(String key : purchases.getAll().keySet()) {
			if (key.startsWith("purchase_") && purchases.getBoolean(key, false) && !foundKeys.contains(key)) {
				// key isn't in found, so we no longer own this purchase
				restartGame = true;
				Log.v(LOG_TAG, "Revoking: " + key);
				editor.putBoolean(key, false);
			}
		}
		editor.commit();

        SharedPreferences.Editor editor2 = settings.edit();
        editor2.putBoolean("alreadyRestored", true);
        editor2.commit();

        final boolean actuallyRestartGame = restartGame;
		final boolean actuallyPurchaseNotificationNeeded = purchaseNotificationNeeded;
		// All page work is moved to the UI thread, since this method can be reached from
		// JavaScript interface calls.
		activity.runOnUiThread(new Runnable() {@Override public void run() {
			activity.manageAdPurchase();
			if (actuallyRestartGame) {
				// A secondary activity simply reloads; otherwise restartGame runs after 2000 ms.
				if (activity.isSecondaryActivity()) {
					activity.appView.reload();
				} else {
					activity.appView.postDelayed(new Runnable() {
						@Override
						public void run() {
							activity.callback("restartGame");
						}
					}, 2000);
				}
			} else if (actuallyPurchaseNotificationNeeded) {
				activity.appView.reload();
			}
			// maybeNag is delayed 2000 ms on every path, after any reload or restart.
			activity.appView.postDelayed(new Runnable() {
				@Override
				public void run() {
					activity.maybeNag();
				}
			}, 2000);
			if (!actuallyRestartGame && !actuallyPurchaseNotificationNeeded) {
				activity.callback("restoreCallback");
			}
		}});
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {
		Log.e(LOG_TAG, "onBillingError: " + errorCode, error);
	}

	@Override
	public void onBillingInitialized() {
		Log.v(LOG_TAG, "billing initialized");
		// The load result is ignored here, and reconciliation runs either way.
		billingProcessor.loadOwnedPurchasesFromGoogle();
		onPurchaseHistoryRestored();
		
		// Every product listed in this test resource is consumed each time billing initializes.
		String[] consume = activity.getResources().getStringArray(R.array.consumeOnStartupForTesting);
		if (consume != null) {
			for (String product : consume) {
				Log.v(LOG_TAG, "Consuming " + product + " for testing");
				billingProcessor.consumePurchase(product);
			}
		}
		
		// Answers a checkPurchase that arrived before initialization, then clears it so it runs
		// only once.
		if (activity.actualProductList != null) {
			Log.v(LOG_TAG, "checkPurchase: running now that we're initialized");
			checkPurchase(activity.actualProductList);
			activity.actualProductList = null;
		}
	}

	@Override
	public void consumePurchaseForTesting(String productId) {
		billingProcessor.consumePurchase(productId);
	}

	@JavascriptInterface
	@Override
	public void updateAdfree(final boolean hasAdfree) {
		settings.edit().putBoolean("adfreeOverride", hasAdfree).commit();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.manageAdPurchase();
			}
		});
	}
}
