package com.zalvodor.android.findmycar.pay;

import android.content.Context;

/**
 * Stand-in for the app store's in-app billing service, which can't be had here. It answers that
 * billing is not supported on this device: no purchase can be made or restored through it.
 */
public class BillingService {

	public static final boolean doDebugLoggin = false;
	public static final StringBuffer logging = new StringBuffer();

	public void setContext(Context context) {
	}

	public void unbind() {
	}

	public boolean checkBillingSupported(String type) {
		return false;
	}

	public boolean requestPurchase(String productId, String type, String developerPayload) {
		return false;
	}

	public boolean restoreTransactions() {
		return false;
	}

	/** A purchase request, as the service's answers name it. */
	public static class RequestPurchase {
		public final String mProductId;

		public RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	/** A request to restore the user's transactions. */
	public static class RestoreTransactions {
	}
}
