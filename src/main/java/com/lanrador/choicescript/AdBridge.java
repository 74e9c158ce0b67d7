package com.lanrador.choicescript;

/**
 * Full-screen advertisements for the game page.
 */
interface AdBridge {
	void displayFullScreenAdvertisement();

	void destroy();
}
