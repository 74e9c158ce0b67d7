/*
 * Stand-in for MoPub's banner view (the MoPub SDK is not served here): an empty view that loads
 * nothing.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
	private boolean destroyed;

	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Loads nothing, unlike MoPub.
	 */
	public void loadAd() {
	}

	public void destroy() {
		destroyed = true;
	}

	public boolean isDestroyed() {
		return destroyed;
	}
}
