/*
 * Stand-in for Google Play In-app Billing, which cannot be had here (see README, "Stand-ins").
 * It answers unpaid: setup succeeds, the inventory holds no purchase and a purchase flow ends
 * as cancelled by the user. Only a test's own call changes that, through ownedSkus and
 * purchaseSucceeds.
 */
package com.ixlevio.hexlines.billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class BillingHelper {

	/** SKUs that the user owns. Nothing but a test adds to it. */
	public static final Set<String> ownedSkus = new HashSet<String>();
	/** Whether a purchase flow succeeds. Nothing but a test sets it. */
	public static boolean purchaseSucceeds = false;

	public void startSetup(SetupFinishedListener listener) {
		listener.onSetupDone(new BillingResult(BillingResult.OK));
	}

	public void queryInventoryAsync(InventoryListener2 listener) {
		listener.onInventoryLoaded(new BillingResult(BillingResult.OK), new Inventory(ownedSkus));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, InventoryListener listener, String payload) {
		if (purchaseSucceeds) {
			ownedSkus.add(sku);
			listener.onPurchaseDone(new BillingResult(BillingResult.OK), new Purchase());
		} else {
			listener.onPurchaseDone(new BillingResult(BillingResult.USER_CANCELED), null);
		}
	}

	public void dispose() {
	}
}
