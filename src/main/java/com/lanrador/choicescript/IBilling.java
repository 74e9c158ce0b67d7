package com.lanrador.choicescript;

import android.content.Intent;

/**
 * A store's billing, as the game page and ChoiceScriptActivity use it: Billing for Google Play,
 * AmazonBilling for Amazon.
 */
interface IBilling {
	void onStart();

	void onStop();

	void onDestroy();

	void forceRestoreTransactions();

	boolean alreadyRestoredTransactions();

	void maybeRestoreTransactions();

	void maybeCheckBillingSupported();

	boolean alreadyPurchased(String productId);

	long getLastPurchaseChange();

	void checkPurchase(String actualProductList);

	String purchase(String productId);

	boolean handleActivityResult(int requestCode, int responseCode, Intent data);

	void getPrice(String productId);

	void consumePurchaseForTesting(String productId);

	void updateAdfree(boolean hasAdfree);
}
