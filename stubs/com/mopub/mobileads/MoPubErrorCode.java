/*
 * Stand-in for MoPub's ad error codes (the MoPub SDK is not served here).
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
	/**
	 * Real MoPub has many more codes.
	 */
	NO_FILL
}
