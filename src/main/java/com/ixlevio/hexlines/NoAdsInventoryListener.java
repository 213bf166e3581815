/*
 * Checks the inventory for IabActivity before buying the noads item. If the item is already owned
 * in purchase state 0, the activity finishes with result 1. If not, the progress bar is hidden and
 * the purchase flow starts with request code 786 and inventoryListener as its callback. A failed
 * query or a missing helper shows a toast and finishes with result 0.
 */
package com.ixlevio.hexlines;

import android.view.View;
import android.widget.Toast;

import com.ixlevio.hexlines.billing.BillingResult;
import com.ixlevio.hexlines.billing.Inventory;
import com.ixlevio.hexlines.billing.InventoryListener2;
import com.ixlevio.hexlines.billing.Purchase;

class NoAdsInventoryListener implements InventoryListener2 {

	final IabActivity activity;

	NoAdsInventoryListener(IabActivity act) {
		activity = act;
	}

	@Override
	public void onInventoryLoaded(BillingResult result, Inventory inv) {
		if (activity.billingHelper != null && !result.isFailure()) {
			Purchase noAds = inv.getPurchase("noads");
			if (noAds != null && noAds.getPurchaseState() == 0) {
				Toast.makeText(activity.context, "Ad free version already purchased", Toast.LENGTH_SHORT).show();
				activity.setResult(1);
				activity.finish();
			} else {
				activity.findViewById(R.id.iab_progressbar).setVisibility(View.GONE);
				activity.billingHelper.launchPurchaseFlow((IabActivity) activity.context, "noads", 786, activity.inventoryListener, "");
			}
		} else {
			Toast.makeText(activity.context, "Failed to set up Google Play In-app Billing", Toast.LENGTH_SHORT).show();
			activity.setResult(0);
			activity.finish();
		}
	}
}
