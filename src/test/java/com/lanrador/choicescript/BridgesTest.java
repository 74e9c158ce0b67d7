package com.lanrador.choicescript;

import static com.lanrador.choicescript.BillingTest.lastScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import com.lanrador.congresswolf.AlarmNotification;
import com.lanrador.congresswolf.Congresswolf;
import com.lanrador.congresswolf.R;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Storage, the "Ready to play" notification and ads, as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
	private static Object bridge(ChoiceScriptActivity activity, String name) {
		return shadowOf(activity.appView).getJavascriptInterface(name);
	}

	@Test
	public void storageKeepsItemsAndLogin() {
		ChoiceScriptActivity activity = Robolectric.setupActivity(Congresswolf.class);
		FakeLocalStorage storage = (FakeLocalStorage) bridge(activity, "fakeLocalStorage");
		storage.setItem("PScongresswolfPSstate", "chapter 3");
		FakeLocalStorage again = (FakeLocalStorage) bridge(
				Robolectric.setupActivity(Congresswolf.class), "fakeLocalStorage");
		assertEquals("chapter 3", again.getItem("PScongresswolfPSstate"));
		storage.removeItem("PScongresswolfPSstate");
		assertNull(again.getItem("PScongresswolfPSstate"));

		storage.setItem("PScongresswolfPSlogin", "true");
		assertEquals("congresswolf", storage.settings.getString("storeName", null));
		assertTrue(storage.settings.getBoolean("login", false));
	}

	@Test
	public void notificationIsScheduledCancelledAndPosted() {
		ChoiceScriptActivity activity = Robolectric.setupActivity(Congresswolf.class);
		NotificationBridge notifications = (NotificationBridge) bridge(activity, "notificationBridge");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		notifications.scheduleNotification(1000);
		long before = System.currentTimeMillis();
		notifications.scheduleNotification(2000);
		long after = System.currentTimeMillis();
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + 2006000L); // from now, not from the epoch
		assertTrue(alarm.getTriggerAtMs() <= after + 2006000L);

		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(activityManager).setProcesses(Collections.emptyList());
		notifications.cancelNotification(); // in the background: kept
		assertEquals(1, alarms.getScheduledAlarms().size());

		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf((NotificationManager) activity.getSystemService(
				Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Congresswolf", shadowOf(notification).getContentTitle());
		assertEquals("Ready to play", shadowOf(notification).getContentText());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(Congresswolf.class.getName(), shadowOf(notification.contentIntent)
				.getSavedIntent().getComponent().getClassName());
		assertEquals(AlarmNotification.class.getName(), shadowOf(alarm.operation)
				.getSavedIntent().getComponent().getClassName());

		ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo(
				activity.getPackageName(), 1, null);
		front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(activityManager).setProcesses(Collections.singletonList(front));
		notifications.cancelNotification();
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void interstitialShowsThenCallsBack() {
		ChoiceScriptActivity activity = Robolectric.setupActivity(Congresswolf.class);
		MoPubAdBridge ads = (MoPubAdBridge) bridge(activity, "adBridge");
		shadowOf(Looper.getMainLooper()).idle();
		activity.callback("mark");
		ads.displayFullScreenAdvertisement();
		assertEquals("mark()", shadowOf(activity.appView).getLastEvaluatedJavascript()); // showing
		assertEquals("advertisementCallback()", lastScript(activity)); // dismissed
		activity.callback("mark");
		ads.displayFullScreenAdvertisement(); // the next ad has loaded
		assertEquals("mark()", shadowOf(activity.appView).getLastEvaluatedJavascript());
	}

	@Test
	public void noAdCallsBackAtOnce() {
		MoPubInterstitial.setFill(false);
		try {
			ChoiceScriptActivity activity = Robolectric.setupActivity(Congresswolf.class);
			MoPubAdBridge ads = (MoPubAdBridge) bridge(activity, "adBridge");
			shadowOf(Looper.getMainLooper()).idle();
			ads.displayFullScreenAdvertisement(); // the load failed
			assertEquals("advertisementCallback()", shadowOf(activity.appView).getLastEvaluatedJavascript());

			MoPubInterstitial.setFill(true);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the retry loads
			activity.callback("mark");
			ads.displayFullScreenAdvertisement();
			assertEquals("mark()", shadowOf(activity.appView).getLastEvaluatedJavascript());

			shadowOf(Looper.getMainLooper()).idle();
			activity.getSharedPreferences("purchases", 0).edit().putBoolean("purchase_adfree", true).commit();
			ads.displayFullScreenAdvertisement(); // ad-free
			assertEquals("advertisementCallback()", shadowOf(activity.appView).getLastEvaluatedJavascript());
		} finally {
			MoPubInterstitial.setFill(true);
		}
	}

	@Test
	public void bannerFollowsAdfreeAndDiesWithTheActivity() {
		ActivityController<Congresswolf> controller = Robolectric.buildActivity(Congresswolf.class).setup();
		ViewGroup mainLayout = controller.get().findViewById(R.id.mainLayout);
		MoPubView banner = (MoPubView) mainLayout.getChildAt(1); // under the WebView
		controller.destroy();
		assertTrue(banner.isDestroyed());

		ChoiceScriptActivity activity = Robolectric.setupActivity(Congresswolf.class);
		mainLayout = activity.findViewById(R.id.mainLayout);
		activity.getSharedPreferences("purchases", 0).edit().putBoolean("purchase_adfree", true).commit();
		activity.manageAdPurchase();
		assertEquals(1, mainLayout.getChildCount());
	}
}
