package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.lanrador.congresswolf.Congresswolf;
import com.lanrador.congresswolf.UpgradeActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Google Play purchases through Billing, the anjlab library and the Play stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private StandInBillingService store;

	@Before
	public void installStore() {
		store = PlayStore.install();
		store.addProduct("adfree", "$2.99");
		store.addProduct("skiponce", "$0.99");
	}

	static String lastScript(ChoiceScriptActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity.appView).getLastEvaluatedJavascript();
	}

	static int reloads(ChoiceScriptActivity activity) {
		return shadowOf(activity.appView).getReloadInvocations();
	}

	static Billing billing(ChoiceScriptActivity activity) {
		return (Billing) shadowOf(activity.appView).getJavascriptInterface("billing");
	}

	static void buy(StandInBillingService store, ChoiceScriptActivity activity, String product, boolean pay) {
		assertEquals(null, billing(activity).purchase(product));
		if (pay) store.addPurchase(product);
		activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
				Activity.RESULT_OK, store.purchaseScreenResult());
	}

	@Test
	public void checkPurchaseAnswersWhatIsOwned() {
		ChoiceScriptActivity activity = Robolectric.setupActivity(Congresswolf.class);
		billing(activity).checkPurchase("adfree skiponce");
		assertEquals("checkPurchaseCallback({\"billingSupported\":true,\"adfree\":false,\"skiponce\":false})",
				lastScript(activity));

		store.addPurchase("adfree");
		billing(activity).forceRestoreTransactions();
		billing(activity).checkPurchase("adfree skiponce");
		assertEquals("checkPurchaseCallback({\"billingSupported\":true,\"adfree\":true,\"skiponce\":false})",
				lastScript(activity));
	}

	@Test
	public void checkPurchaseWaitsForBillingToStart() {
		shadowOf(Looper.getMainLooper()).pause();
		ActivityController<Congresswolf> controller = Robolectric.buildActivity(Congresswolf.class).create();
		billing(controller.get()).checkPurchase("adfree");
		assertEquals("adfree", ((ChoiceScriptActivity) controller.get()).actualProductList);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("checkPurchaseCallback({\"billingSupported\":true,\"adfree\":false})",
				lastScript(controller.get()));
	}

	@Test
	public void getPriceAnswersTheStorePriceOrGuess() {
		ChoiceScriptActivity activity = Robolectric.setupActivity(Congresswolf.class);
		billing(activity).getPrice("adfree");
		assertEquals("priceCallback('$2.99')", lastScript(activity));
		billing(activity).getPrice("unknown");
		assertEquals("priceCallback('guess')", lastScript(activity));
	}

	@Test
	public void purchaseGrantsOnlyWhatIsPaid() {
		ChoiceScriptActivity activity = Robolectric.setupActivity(Congresswolf.class);
		int reloads = reloads(activity);
		buy(store, activity, "adfree", false);
		assertFalse(billing(activity).alreadyPurchased("adfree"));

		buy(store, activity, "adfree", true);
		assertTrue(billing(activity).alreadyPurchased("adfree"));
		assertTrue(billing(activity).getLastPurchaseChange() > 0);
		assertEquals(reloads + 1, reloads(activity));

		billing(activity).purchase("adfree"); // already owned: just reloads
		assertEquals(reloads + 2, reloads(activity));
	}

	@Test
	public void skipOnceIsConsumed() {
		ChoiceScriptActivity activity = Robolectric.setupActivity(Congresswolf.class);
		buy(store, activity, "skiponce", true);
		assertEquals("purchaseCallback()", lastScript(activity));
		assertFalse(billing(activity).alreadyPurchased("skiponce"));
		buy(store, activity, "skiponce", true); // can be bought again
		assertEquals("purchaseCallback()", lastScript(activity));
	}

	@Test
	public void restoreStoresRevokesAndCallsBack() {
		ChoiceScriptActivity activity = Robolectric.setupActivity(Congresswolf.class);
		billing(activity).forceRestoreTransactions();
		assertEquals("restoreCallback()", lastScript(activity));

		activity.getSharedPreferences("purchases", Activity.MODE_PRIVATE).edit()
				.putBoolean("purchase_skiponce", true).commit();
		billing(activity).forceRestoreTransactions();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("restartGame()", lastScript(activity));
		assertFalse(billing(activity).alreadyPurchased("skiponce"));

		store.setAvailable(false);
		billing(activity).forceRestoreTransactions();
		assertEquals("restoreCallback('error')", lastScript(activity));
	}

	@Test
	public void lostPurchaseReloadsASecondaryScreen() {
		ChoiceScriptActivity activity = Robolectric.setupActivity(UpgradeActivity.class);
		int reloads = reloads(activity);
		activity.getSharedPreferences("purchases", Activity.MODE_PRIVATE).edit()
				.putBoolean("purchase_adfree", true).commit();
		billing(activity).forceRestoreTransactions();
		assertEquals(reloads + 1, reloads(activity));
	}

	@Test
	public void updateAdfreeHidesTheBanner() {
		ChoiceScriptActivity activity = Robolectric.setupActivity(Congresswolf.class);
		billing(activity).updateAdfree(true);
		assertTrue(activity.purchasedAdFree());
		assertEquals(1, activity.<android.view.ViewGroup>findViewById(
				com.lanrador.congresswolf.R.id.mainLayout).getChildCount());
	}
}
