/*
 * Stand-in for Google Play's licensing service interface, as TransferService calls it. No licence
 * server is rebuilt: this game has no pre-purchased products, so no run reaches checkLicense.
 */
package com.android.vending.licensing;

import android.os.IBinder;
import android.os.RemoteException;

public interface ILicensingService {
	void checkLicense(long nonce, String packageName, ILicenseResultListener listener)
			throws RemoteException;

	class Stub {
		public static ILicensingService asInterface(IBinder binder) {
			// A remote binder gives null here, not a proxy.
			return (ILicensingService) binder.queryLocalInterface(ILicensingService.class.getName());
		}
	}
}
