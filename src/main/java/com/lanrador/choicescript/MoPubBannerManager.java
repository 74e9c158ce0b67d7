/*
 * Adds a 50 dp banner ad view to the end of the main layout and later destroys and removes it,
 * with isBannerEnabled tracking whether one is shown. hideBanner uses the banner made by
 * showBanner, so it must run after showBanner.
 */
package com.lanrador.choicescript;

import android.view.ViewGroup;

import com.lanrador.congresswolf.R;
import com.mopub.mobileads.MoPubView;

public class MoPubBannerManager implements BannerManager {
	ChoiceScriptActivity activity;
	MoPubView banner;
	boolean isBannerEnabled;

	MoPubBannerManager(ChoiceScriptActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean isBannerEnabled() {
		return isBannerEnabled;
	}

	@Override
	public void showBanner() {
		ViewGroup mainLayout = (ViewGroup) activity.findViewById(R.id.mainLayout);
		// Converts 50 dp to screen pixels. For example, 50 × 2.0 = 100 pixels on a density-2
		// screen, and the cast drops any fraction.
		int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height);
		banner = new MoPubView(activity);
		banner.setAdUnitId(activity.getResources().getString(R.string.mopub_banner));
		banner.setLayoutParams(params);
		mainLayout.addView(banner);
		banner.loadAd();
		isBannerEnabled = true;
	}

	@Override
	public void hideBanner() {
		banner.destroy();
		((ViewGroup) banner.getParent()).removeView(banner);
		banner = null;
		isBannerEnabled = false;
	}

	@Override
	public void pause() {

	}

	@Override
	public void resume() {

	}

	@Override
	public void destroy() {
		// banner is null before showBanner and after hideBanner.
		if(banner != null) {
			banner.destroy();
		}
	}
}
