package com.lanrador.choicescript;

import static com.lanrador.choicescript.BillingTest.reloads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.StandInBillingService;
import com.lanrador.congresswolf.AchievementsActivity;
import com.lanrador.congresswolf.Congresswolf;
import com.lanrador.congresswolf.R;
import com.lanrador.congresswolf.StatsActivity;
import com.lanrador.congresswolf.UpgradeActivity;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The game starts, its screens open from the menu, the upgrade nag. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	@Test
	public void gameStartsWithTitlePageBridgesAndBanner() {
		PlayStore.install();
		ChoiceScriptActivity activity = Robolectric.setupActivity(Congresswolf.class);
		assertTrue(activity.getActionBar().isShowing());
		assertEquals("Congresswolf", activity.getTitle().toString());
		ShadowWebView page = shadowOf(activity.appView);
		assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
		assertTrue(page.getJavascriptInterface("fakeLocalStorage") instanceof FakeLocalStorage);
		assertTrue(page.getJavascriptInterface("billing") instanceof Billing);
		assertTrue(page.getJavascriptInterface("notificationBridge") instanceof NotificationBridge);
		assertTrue(page.getJavascriptInterface("adBridge") instanceof MoPubAdBridge);
		ViewGroup mainLayout = activity.findViewById(R.id.mainLayout);
		assertEquals(activity.appView, mainLayout.getChildAt(0));
		assertTrue(mainLayout.getChildAt(1) instanceof MoPubView);
	}

	@Test
	public void menuOpensEachScreenAtItsPage() {
		ChoiceScriptActivity main = Robolectric.setupActivity(Congresswolf.class);
		Class<?>[] screens = {StatsActivity.class, AchievementsActivity.class, UpgradeActivity.class};
		String[] pages = {"stats", "achievements", "upgrade"};
		for (int i = 0; i < screens.length; i++) {
			assertTrue(shadowOf(main).clickMenuItem(i + 1));
			assertEquals(screens[i].getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			@SuppressWarnings("unchecked")
			ChoiceScriptActivity screen = Robolectric.setupActivity(
					(Class<? extends ChoiceScriptActivity>) screens[i]);
			assertTrue(screen.isSecondaryActivity());
			assertEquals("file:///android_asset/index.html#" + pages[i],
					shadowOf(screen.appView).getLastLoadedUrl());
			assertNull(screen.getActionBar());
			assertFalse(screen.onCreateOptionsMenu(shadowOf(main).getOptionsMenu()));
		}
	}

	@Test
	public void purchaseOnTheUpgradeScreenReloadsTheGame() {
		StandInBillingService store = PlayStore.install();
		store.addProduct("adfree", "$2.99");
		ActivityController<Congresswolf> main = Robolectric.buildActivity(Congresswolf.class).setup();
		main.pause().stop();
		ChoiceScriptActivity upgrade = Robolectric.setupActivity(UpgradeActivity.class);
		int reloads = reloads(upgrade);
		BillingTest.buy(store, upgrade, "adfree", true);
		assertEquals(reloads + 1, reloads(upgrade));
		reloads = reloads(main.get());
		main.restart().resume();
		assertEquals(reloads + 1, reloads(main.get()));
		main.pause().resume();
		assertEquals(reloads + 1, reloads(main.get()));
	}

	@Test
	public void nagOffersTheUpgradeOncePerLaunch() {
		ChoiceScriptActivity main = Robolectric.setupActivity(Congresswolf.class);
		main.maybeNag();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UpgradeActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		ShadowAlertDialog.reset();
		main.maybeNag();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Robolectric.setupActivity(UpgradeActivity.class).maybeNag();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		main = Robolectric.setupActivity(Congresswolf.class);
		main.getSharedPreferences("purchases", 0).edit().putBoolean("purchase_adfree", true).commit();
		main.maybeNag();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		main = Robolectric.setupActivity(Congresswolf.class);
		main.getSharedPreferences("purchases", 0).edit().putBoolean("purchase_adfree", false).commit();
		main.maybeNag();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
