/*
 * Second step of MainActivity's billing start. After setup succeeds, with the helper still set, it
 * queries the inventory through purchaseListener; otherwise it ends loading at once.
 */
package com.ixlevio.hexlines;

import com.ixlevio.hexlines.billing.BillingResult;
import com.ixlevio.hexlines.billing.SetupFinishedListener;

class MainSetupListener implements SetupFinishedListener {
	
	final MainActivity activity;
	
	MainSetupListener(MainActivity act) {
		activity = act;
    }
	
	@Override
	public void onSetupDone(BillingResult result) {
        if (!result.isSuccess() || activity.billingHelper == null) {
        	activity.setLoading(false);
        	return;
        }
        activity.billingHelper.queryInventoryAsync(activity.purchaseListener);
	}
}
