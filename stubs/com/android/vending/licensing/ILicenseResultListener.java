/*
 * Stand-in for Google Play's licensing result callback, as TransferService implements it.
 */
package com.android.vending.licensing;

import android.os.Binder;
import android.os.RemoteException;

public interface ILicenseResultListener {
	void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;

	/**
	 * Empty here; an AIDL Stub dispatches transactions.
	 */
	abstract class Stub extends Binder implements ILicenseResultListener {
	}
}
