/*
 * Base for the listeners of billing answers. The abstract callbacks are implemented by subclasses,
 * and postPurchaseStateChange, which ResponseHandler calls from within the package, moves a
 * purchase-state change onto the observer's Handler, so onPurchaseStateChange runs on that
 * handler's thread.
 */
package com.zalvodor.android.findmycar.pay;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the billing service's answers, which ResponseHandler hands on through the observer's
 * handler.
 */
public abstract class PurchaseObserver {

	/**
	 * The thread of this handler is where onPurchaseStateChange runs.
	 */
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		// The arguments are final so the posted Runnable can carry them to the handler's thread.
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}
}
