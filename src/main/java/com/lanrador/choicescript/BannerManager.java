package com.lanrador.choicescript;

/**
 * The banner advertisement under the game page.
 */
interface BannerManager {
	boolean isBannerEnabled();

	void showBanner();

	void hideBanner();

	void pause();

	void resume();

	void destroy();
}
