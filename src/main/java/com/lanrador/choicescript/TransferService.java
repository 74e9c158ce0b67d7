/*
 * Bound service that, over a Messenger, gives approved calling apps this app's package name, owned
 * in-app products and pre-purchased product list, plus a signed license response in the Google
 * build. onCreate starts the store and license requests, whose answers arrive later on other
 * threads and are kept in volatile fields and in the shared reply bundle. Each incoming message
 * checks the caller, then builds a reply from whatever has arrived, setting "ready" only when the
 * needed data is present. Failed requests are sent again on the next message, so a caller that
 * asks again can later get a ready reply.
 */
package com.lanrador.choicescript;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.lanrador.congresswolf.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound service that answers allowed callers with this app's purchases and license data.
 */
public class TransferService extends Service implements BillingProcessor.IBillingHandler, PurchasingListener {
	private static final String LOG_TAG = "TransferService";
	/**
	 * Package names whose messages get a real reply, filled in by the static block at the end.
	 */
	private static final HashSet<String> allowedCallers;
	/**
	 * Stored as "responseCode" when the license call throws. The handler looks for it to drop the
	 * license data and retry.
	 */
	private static final int ERROR_CONTACTING_SERVER = 257;

	private final Messenger messenger = new Messenger(new TransferHandler());

	/**
	 * Shared across messages and written by the license callback, so entries accumulate between
	 * replies until the bundle is replaced.
	 */
	private Bundle bundle = new Bundle();
	private BillingProcessor billingProcessor;
	/**
	 * billingRequired false means every known product is pre-purchased. licenseResult true means
	 * no license is needed or a license answer or error has been stored. The failed flags tell the
	 * next message to resend a request, and awaitingPurchase holds replies back while a purchase
	 * runs.
	 */
	private volatile boolean billingRequired = true, licenseResult = false, licenseFailed = false,
			amazonFailed = false, awaitingPurchase = false;
	private volatile String amazonUserId;
	private volatile List<Receipt> amazonReceipts;
	private volatile Message storedMessage;
	private String[] prePurchased;

	@Override
	public void onCreate() {
		Log.v(LOG_TAG, "onCreate");
		prePurchased = getApplication().getResources().getStringArray(R.array.prePurchasedProducts);
		if(Flavor.currentFlavor() == Flavor.AMAZON) {
			PurchasingService.registerListener(this, this);
			PurchasingService.getPurchaseUpdates(true);
			PurchasingService.getUserData();
		} else {
			String[] knownProduct = getApplication().getResources().
					getStringArray(R.array.knownProducts);
			if (prePurchased.length == knownProduct.length) {
				billingRequired = false; // All products are pre-purchased
			} else {
				Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				billingIntent.setPackage("com.android.vending");
				List<ResolveInfo> services = getApplication().getPackageManager().queryIntentServices
						(billingIntent, 0);
				// A missing billing service is only logged, and the processor is still created and
				// initialized.
				if (services == null || services.isEmpty()) {
					Log.e(LOG_TAG, "No billing service");
				}
				billingProcessor = BillingProcessor.newBillingProcessor(getApplication(),
						null, this);
				billingProcessor.initialize();
			}
			if(prePurchased.length == 0) {
				licenseResult = true; // Don't need the license check
			} else {
				getLicense();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(LOG_TAG, "onBind");
		return messenger.getBinder();
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		Log.v(LOG_TAG, "onUserDataResponse: " + response);
		// A failed request sets amazonFailed so the next message re-requests, but the user id is
		// still read.
		if (response.getRequestStatus() != UserDataResponse.RequestStatus.SUCCESSFUL) {
			amazonFailed = true;
		}
		amazonUserId = response.getUserData().getUserId();
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		Log.v(LOG_TAG, "onPurchaseResponse " + response);
		if (response.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL &&
				response.getRequestStatus() != PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {
			// This flag stays in the shared bundle, so later replies carry it too.
			bundle.putBoolean("purchaseFailed", true);
		}
		amazonUserId = response.getUserData().getUserId();
		// Replaces the receipt list with only this response's receipt. Clearing awaitingPurchase
		// lets the next message build a full reply.
		amazonReceipts = new ArrayList<>(Arrays.asList(response.getReceipt()));
		awaitingPurchase = false;
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		Log.v(LOG_TAG, "onPurchaseUpdatesResponse: " + response);
		if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			amazonFailed = true;
		}
		amazonReceipts = response.getReceipts();
	}

	private class TransferHandler extends Handler {
		@Override
		public void handleMessage(final Message message) {
			Log.v(LOG_TAG, "handleMessage");
			// Message.sendingUid is only available from API 21, so older devices skip the caller
			// check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				PackageManager pm = TransferService.this.getApplicationContext().getPackageManager();
				String callingPackage = pm.getNameForUid(message.sendingUid);
				if (!allowedCallers.contains(callingPackage)) {
					Log.e(LOG_TAG, "Invalid calling package: " + callingPackage);
					try {
						// A rejected caller gets a message with no data instead of the bundle.
						message.replyTo.send(Message.obtain(null, 0, null));
					} catch (RemoteException e) {
						Log.e(LOG_TAG, "Failed sending empty reply", e);
					}
					return;
				}
			}
			if (Flavor.currentFlavor() == Flavor.AMAZON) {
				// arg1 of 1 asks to buy the SKU made of this package name plus ".adfree". From
				// then until onPurchaseResponse, every message gets only the awaitingPurchase
				// reply.
				if(message.arg1 == 1) {
					awaitingPurchase = true;
					PurchasingService.purchase(getPackageName() + ".adfree");
					storedMessage = message;
					storedMessage.arg1 = 0;
					awaitingPurchase = true;
				}
				if (awaitingPurchase) {
					Bundle awaitBundle = new Bundle();
					awaitBundle.putBoolean("awaitingPurchase", true);
					Log.v(LOG_TAG, "Replying: " + awaitBundle);
					Message reply = Message.obtain(null, 0, awaitBundle);
					try {
						message.replyTo.send(reply);
					} catch (RemoteException e) {
						Log.e(LOG_TAG, "Couldn't reply: " + e.getMessage(), e);
					}
					return;
				}
				List<Receipt> receipts = amazonReceipts;
				String userId = amazonUserId;
				if(receipts != null && userId != null) {
					HashMap<String, String> iaps = new HashMap<>();
					for (Receipt receipt : receipts) {
						if(receipt == null || receipt.isCanceled()) continue;
						// The map key is the last dot-separated part of the SKU, so "x.y.adfree"
						// gives "adfree". The value is the receipt JSON plus the sandbox mode and
						// user id.
						String[] split = receipt.getSku().split("\\.");
						String product = split[split.length - 1];
						JSONObject json = receipt.toJSON();
						try {
							json.put("sandbox", PurchasingService.IS_SANDBOX_MODE);
							json.put("userId", userId);
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}
						iaps.put(product, json.toString());
					}
					bundle.putString("packageName", getPackageName());
					bundle.putSerializable("iaps", iaps);
					bundle.putStringArray("prePurchased", prePurchased);
					bundle.putBoolean("ready", true);
				} else {
					// Without both a user id and receipts, the reply goes out without "ready" and
					// holds only what the bundle already has.
					Log.e(LOG_TAG, "Not ready, userId: " + userId + " receipts: " + receipts );
				}
				// Both Amazon answers are requested again after a failure, but the reply to this
				// message still uses the older data.
				if (amazonFailed) {
					PurchasingService.getPurchaseUpdates(true);
					PurchasingService.getUserData();
					amazonFailed = false;
				}
			} else {
				// Ready needs billing initialized, or not required, and a stored license result.
				// licenseState is kept only for the log line.
				boolean initialized = !TransferService.this.billingRequired ||
						TransferService.this.billingProcessor.isInitialized(),
						licenseState = TransferService.this.licenseResult;
				if (initialized && TransferService.this.licenseResult) {
					Log.v(LOG_TAG, "Computing transfer result");
					HashMap<String, String> iaps = new HashMap<>();
					if(TransferService.this.billingRequired) {
						// Owned purchases are refreshed before listing, and each product ID maps
						// to its purchase token.
						TransferService.this.billingProcessor.loadOwnedPurchasesFromGoogle();
						for (String product : TransferService.this.billingProcessor.listOwnedProducts()) {
							iaps.put(product, TransferService.this.billingProcessor.getPurchaseTransactionDetails(product).purchaseInfo.purchaseData.purchaseToken);
						}
					}
					bundle.putString("packageName", getPackageName());
					bundle.putSerializable("iaps", iaps);
					bundle.putStringArray("prePurchased", prePurchased);
					bundle.putBoolean("ready", true);
				} else {
					Log.e(LOG_TAG, "Not ready, initialized: " + initialized + " license: " + licenseState);
				}
				// A license retry flagged by an earlier message starts here, so this reply still
				// lacks the new license.
				if (!TransferService.this.licenseResult && TransferService.this.licenseFailed) {
					TransferService.this.getLicense();
					TransferService.this.licenseFailed = false;
				}
				if (bundle.getInt("responseCode") == ERROR_CONTACTING_SERVER) {
					// Try to refresh the license on the next request
					TransferService.this.licenseResult = false;
					TransferService.this.licenseFailed = true;
					// The bundle is swapped before sending, so this reply goes out empty. getInt
					// returns 0 when the key is absent, so without an error the check above is
					// false.
					bundle = new Bundle();
				}
			}
			Log.v(LOG_TAG, "Replying: " + bundle);
			Message reply = Message.obtain(null, 0, bundle);
			try {
				message.replyTo.send(reply);
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Couldn't reply: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Binds to the Play licensing service and asks it to check this package with nonce 0. The
	 * answer is stored in the shared bundle from the binder callback, and licenseResult is set
	 * whether the call succeeds or throws, so the handler can proceed and then detect
	 * ERROR_CONTACTING_SERVER.
	 */
	private void getLicense() {
		Log.v(LOG_TAG, "Fetching license signature");
		Intent serviceIntent = new Intent("com.android.vending.licensing.ILicensingService");
		serviceIntent.setPackage("com.android.vending");
		ServiceConnection serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				Log.v(LOG_TAG, "getLicense onServiceConnected");
				ILicensingService licenseService = ILicensingService.Stub.asInterface(iBinder);
				try {
					licenseService.checkLicense(0 /* nonce */, getApplication()
							.getPackageName(), new ILicenseResultListener.Stub() {
						@Override
						public void verifyLicense(int responseCode, String signedData, String signature) {
							Log.v(LOG_TAG, "verifyLicense");
							bundle.putInt("responseCode", responseCode);
							bundle.putString("signedData", signedData);
							bundle.putString("signature", signature);
							licenseResult = true;
						}
					});
				} catch (RemoteException e) {
					bundle.putInt("responseCode", ERROR_CONTACTING_SERVER);
					licenseResult = true;
					Log.e(LOG_TAG, "Error checking license", e);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				Log.v(LOG_TAG, "onServiceDisconnected");
			}
		};
		if(!getApplication().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			Log.e(LOG_TAG, "Couldn't bindService");
			// A failed bind throws to whichever code ran getLicense, either onCreate or the
			// message handler.
			throw new RuntimeException("Couldn't bindService");
		} else {
			Log.v(LOG_TAG, "bound licensing service");
		}
	}

	@Override
	public void onProductPurchased(String productId, TransactionDetails transactionDetails) {
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {

	}

	@Override
	public void onPurchaseHistoryRestored() {
		Log.v(LOG_TAG, "onPurchaseHistoryRestored");
	}

	@Override
	public void onBillingInitialized() {
		Log.v(LOG_TAG, "onBillingInitialized");
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {
		Log.e(LOG_TAG, "Billing error " + errorCode, error);
	}

	static {
		// Only these two packages pass the caller check.
		allowedCallers = new HashSet<>(Arrays.asList("org.hostedgames.omnibus",
				"com.lanrador.omnibus"));
	}
}
