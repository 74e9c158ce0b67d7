/*
 * Stand-in for MoPub's interstitial ad (the MoPub SDK is not served here): it loads an ad with
 * no network, shows it, and the ad is dismissed at once. Answers come through the listener on the
 * main thread. While a test's own call turns the fill off, loads fail with NO_FILL.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialClicked(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private static boolean fill = true;

	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private InterstitialAdListener listener;
	private boolean ready, destroyed;

	public MoPubInterstitial(Activity activity, String adUnitId) {
	}

	/** For tests: whether loads find an ad. */
	public static void setFill(boolean hasFill) {
		fill = hasFill;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		final boolean found = fill;
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed) return;
				if (found) {
					ready = true;
					listener.onInterstitialLoaded(MoPubInterstitial.this);
				} else {
					listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
				}
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	public boolean show() {
		if (!ready) return false;
		ready = false;
		// Shown and dismissed fire together with nothing displayed, while a real ad stays up until
		// it is closed.
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				listener.onInterstitialShown(MoPubInterstitial.this);
				listener.onInterstitialDismissed(MoPubInterstitial.this);
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
		ready = false;
	}
}
