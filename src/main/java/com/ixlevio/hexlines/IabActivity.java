/*
 * Starts billing setup as soon as the activity is created and disposes the helper when it is
 * destroyed. Both listeners are built before startSetup because the setup listener receives this
 * activity, and the settings tests find the activity already finishing once setup() returns.
 */
package com.ixlevio.hexlines;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.ixlevio.hexlines.billing.BillingHelper;

/**
 * Runs the ad-free purchase and ends with result 1 when the item is owned, 0 otherwise.
 */
public class IabActivity extends Activity {

	Context context;
	BillingHelper billingHelper;
	NoAdsInventoryListener purchaseListener;
	PurchaseFinishedListener inventoryListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_iab);
		context = this;
		purchaseListener = new NoAdsInventoryListener(this);
		inventoryListener = new PurchaseFinishedListener(this);
		billingHelper = new BillingHelper();
		billingHelper.startSetup(new BillingSetupListener(this));
	}

	@Override
	protected void onDestroy() {
		// Nulling the helper after dispose means it is disposed at most once.
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
		super.onDestroy();
	}
}
