package com.lanrador.choicescript;

import com.lanrador.congresswolf.BuildConfig;

import java.util.Locale;

/**
 * The build flavor: which store the game is built for.
 */
enum Flavor {
	GPS, AMAZON, FREEBIE;

	static Flavor currentFlavor() {
		return valueOf(BuildConfig.FLAVOR.toUpperCase(Locale.ROOT));
	}

	boolean isFreebie() {
		return this == FREEBIE;
	}
}
