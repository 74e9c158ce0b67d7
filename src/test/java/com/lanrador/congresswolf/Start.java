package com.lanrador.congresswolf;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanrador.choicescript.PlayStore;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts Congresswolf under Robolectric, with the Play billing stand-in installed as a phone has
 * the Play Store, and prints what the screen holds. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		PlayStore.install();
		Congresswolf activity = Robolectric.setupActivity(Congresswolf.class);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup mainLayout = activity.findViewById(R.id.mainLayout);
		ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.appView));
		boolean banner = false;
		// The banner counts as shown only if a direct child of the main layout is a MoPubView,
		// because views nested deeper are not searched.
		for (int i = 0; i < mainLayout.getChildCount(); i++) {
			banner |= mainLayout.getChildAt(i) instanceof MoPubView;
		}
		System.out.println("Title:   " + activity.getTitle()
				+ (activity.getActionBar() != null && activity.getActionBar().isShowing() ? " (title bar shown)" : ""));
		System.out.println("Page:    " + page.getLastLoadedUrl());
		for (String bridge : new String[] {"fakeLocalStorage", "billing", "notificationBridge", "adBridge"}) {
			Object bridgeObject = page.getJavascriptInterface(bridge);
			System.out.println("Bridge:  " + bridge + " -> " + (bridgeObject == null ? "none" : bridgeObject.getClass().getSimpleName()));
		}
		System.out.println("Banner:  " + (banner ? "shown" : "hidden"));
		System.out.println("Script:  " + page.getLastEvaluatedJavascript());
	}
}
