/*
 * Ends MainActivity's loading state once the inventory query returns. It sets the noAds flag when
 * a noads purchase is present in purchase state 0. A failed query or a missing helper only ends
 * loading and leaves noAds as it was.
 */
package com.ixlevio.hexlines;

import com.ixlevio.hexlines.billing.BillingResult;
import com.ixlevio.hexlines.billing.Inventory;
import com.ixlevio.hexlines.billing.InventoryListener2;
import com.ixlevio.hexlines.billing.Purchase;

class MainInventoryListener implements InventoryListener2 {

	final MainActivity activity;
	
	MainInventoryListener(MainActivity act) {
		activity = act;
	}

	@Override
	public void onInventoryLoaded(BillingResult result, Inventory inv) {
		if (activity.billingHelper == null || result.isFailure()) {
			activity.setLoading(false);
    	} else {
    		Purchase noAds = inv.getPurchase("noads");
    		if (noAds != null && noAds.getPurchaseState() == 0) {
    			activity.noAds = true;
        	}
    		activity.setLoading(false);
        }
	}
}
