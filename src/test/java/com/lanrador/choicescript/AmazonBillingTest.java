package com.lanrador.choicescript;

import static com.lanrador.choicescript.BillingTest.lastScript;
import static com.lanrador.choicescript.BillingTest.reloads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.lanrador.congresswolf.Congresswolf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Amazon purchases through AmazonBilling, created with the real activity. */
@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest {
	private static final String SKU = "com.lanrador.congresswolf.";
	private ChoiceScriptActivity activity;
	private AmazonBilling billing;

	@Before
	public void start() {
		PurchasingService.reset();
		PurchasingService.recordProduct(SKU + "adfree", "$2.99");
		activity = Robolectric.setupActivity(Congresswolf.class);
		billing = new AmazonBilling(activity, null);
		billing.onStart();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void checkPurchaseAndPrices() {
		billing.checkPurchase("adfree skiponce"); // answers at once, before the restore it asks for
		assertEquals("checkPurchaseCallback({\"billingSupported\":true,\"adfree\":false,\"skiponce\":false})",
				shadowOf(activity.appView).getLastEvaluatedJavascript());
		shadowOf(Looper.getMainLooper()).idle();
		billing.getPrice("adfree");
		assertEquals("priceCallback('$2.99')", lastScript(activity));
		billing.getPrice("skiponce");
		assertEquals("priceCallback('guess')", lastScript(activity));
	}

	@Test
	public void purchaseStoresWhatIsPaid() {
		int reloads = reloads(activity);
		billing.purchase("adfree");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(billing.alreadyPurchased("adfree"));

		PurchasingService.recordPurchase(SKU + "adfree");
		billing.purchase("adfree");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(billing.alreadyPurchased("adfree"));
		assertTrue(activity.purchasedAdFree());
		assertTrue(reloads(activity) > reloads);

		PurchasingService.recordPurchase(SKU + "skiponce");
		billing.purchase("skiponce");
		assertEquals("purchaseCallback()", lastScript(activity));
	}

	@Test
	public void restoreStoresRevokesAndCallsBack() {
		billing.forceRestoreTransactions();
		assertEquals("restoreCallback()", lastScript(activity));

		PurchasingService.recordPurchase(SKU + "skiponce");
		PurchasingService.recordPurchase(SKU + "adfree");
		billing.forceRestoreTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(billing.alreadyPurchased("adfree"));

		PurchasingService.cancelPurchase(SKU + "adfree");
		billing.forceRestoreTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(billing.alreadyPurchased("adfree"));

		activity.getSharedPreferences("purchases", 0).edit().putBoolean("purchase_chapter2", true).commit();
		billing.forceRestoreTransactions();
		assertEquals("restartGame()", lastScript(activity));
	}

	@Test
	public void foreignSkuIsRefused() {
		PurchasingService.recordPurchase("com.example.other.adfree");
		billing.forceRestoreTransactions();
		assertThrows(RuntimeException.class, () -> shadowOf(Looper.getMainLooper()).idle());
	}
}
