/*
 * Shows full-screen interstitial ads when the page asks and reports back through the
 * "advertisementCallback" JavaScript callback. The callback comes at once when no ad can be shown,
 * or after a shown ad is dismissed. An ad is loaded at construction and again after each
 * dismissal, and a failed load is retried two seconds later.
 */
package com.lanrador.choicescript;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lanrador.congresswolf.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class MoPubAdBridge implements MoPubInterstitial.InterstitialAdListener, AdBridge {
	private final ChoiceScriptActivity choiceScriptActivity;
	private final MoPubInterstitial interstitial;

	public MoPubAdBridge(ChoiceScriptActivity choiceScriptActivity) {
		String adUnitId = choiceScriptActivity.getResources().getString(R.string.mopub_interstitial);
		this.choiceScriptActivity = choiceScriptActivity;
		interstitial = new MoPubInterstitial(choiceScriptActivity, adUnitId);
		interstitial.setInterstitialAdListener(this);
		// When the ad unit resource equals this literal, no load is requested at all, so later
		// display requests depend on the isReady check below.
		if("insertinsertinsert".equals(adUnitId)) {
			Log.v(choiceScriptActivity.LOG_TAG, "Ad unit ID not initialized. Not calling MoPub to " +
					"request an interstitial ad.");
		} else {
			interstitial.load();
		}
	}

	@Override
	@JavascriptInterface
	public void displayFullScreenAdvertisement() {
		// Players who bought ad-free, and any request with no loaded ad, get the callback straight
		// away so the game is not left waiting for a dismissal that will never come.
		if(choiceScriptActivity.purchasedAdFree() || !interstitial.isReady()) {
			Log.v(choiceScriptActivity.LOG_TAG, "MoPub is not ready");
			choiceScriptActivity.callback("advertisementCallback");
			return;
		}
		// The ad is shown on the UI thread because JavaScript interface methods are called on a
		// different thread.
		choiceScriptActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.v(choiceScriptActivity.LOG_TAG, "MoPub will display an interstitial ad");
				interstitial.show();
			}
		});
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		// Loading starts before the callback so a later display request can find the next ad
		// ready.
		interstitial.load();
		choiceScriptActivity.callback("advertisementCallback");
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		Log.v(choiceScriptActivity.LOG_TAG, "MoPub loaded an interstitial ad");
	}

	@Override
	public void onInterstitialFailed(final MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		Log.v(choiceScriptActivity.LOG_TAG, "MoPub interstitial failed load: " + errorCode);
		// Retries after 2000 ms on the app view's handler, so repeated failures repeat the load
		// every two seconds.
		choiceScriptActivity.appView.postDelayed(new Runnable() {
			@Override
			public void run() {
				interstitial.load();
			}
		}, 2000);
	}

	@Override
	public void destroy() {
		interstitial.destroy();
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {}
}
