/*
 * Stand-in for Amazon IAP's purchase response (the Amazon IAP SDK is not served here).
 */
package com.amazon.device.iap.model;

public final class PurchaseResponse {
	/**
	 * Lacks the real INVALID_SKU and NOT_SUPPORTED.
	 */
	public enum RequestStatus { SUCCESSFUL, FAILED, ALREADY_PURCHASED }

	private final RequestStatus requestStatus;
	private final Receipt receipt;
	private final UserData userData;

	public PurchaseResponse(RequestStatus requestStatus, Receipt receipt, UserData userData) {
		this.requestStatus = requestStatus;
		this.receipt = receipt;
		this.userData = userData;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public Receipt getReceipt() {
		return receipt;
	}

	public UserData getUserData() {
		return userData;
	}
}
