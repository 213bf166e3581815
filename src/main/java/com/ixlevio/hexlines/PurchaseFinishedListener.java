/*
 * Ends IabActivity after the purchase flow. The result is 1 when the purchase did not fail and the
 * helper is still set, otherwise 0; the activity finishes in both cases.
 */
package com.ixlevio.hexlines;

import com.ixlevio.hexlines.billing.BillingResult;
import com.ixlevio.hexlines.billing.InventoryListener;
import com.ixlevio.hexlines.billing.Purchase;

class PurchaseFinishedListener implements InventoryListener {

	final IabActivity activity;

	PurchaseFinishedListener(IabActivity act) {
		activity = act;
	}

	@Override
	public void onPurchaseDone(BillingResult result, Purchase info) {
		if (activity.billingHelper != null && !result.isFailure()) {
			activity.setResult(1);
		} else {
			activity.setResult(0);
		}
		activity.finish();
	}
}
