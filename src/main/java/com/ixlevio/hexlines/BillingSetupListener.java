/*
 * Handles the end of billing setup for an IabActivity. When setup succeeds and the helper is still
 * set, it asks for the inventory through the activity's purchaseListener. Otherwise it shows a
 * toast and finishes the activity with result 0.
 */
package com.ixlevio.hexlines;

import android.widget.Toast;

import com.ixlevio.hexlines.billing.BillingResult;
import com.ixlevio.hexlines.billing.SetupFinishedListener;

class BillingSetupListener implements SetupFinishedListener {
	
	final IabActivity activity;
	
	BillingSetupListener(IabActivity act) {
		activity = act;
    }
	
	@Override
	public void onSetupDone(BillingResult result) {
        if (activity.billingHelper != null && result.isSuccess()) {
        	activity.billingHelper.queryInventoryAsync(activity.purchaseListener);
        } else {
			Toast.makeText(activity.context, "Failed to set up Google Play In-app Billing", Toast.LENGTH_SHORT).show();
    		activity.setResult(0);
    		activity.finish();
        }
	}
}
