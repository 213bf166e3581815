/*
 * Stand-in for Google Play In-app Billing, which cannot be had here (see README, "Stand-ins").
 * Told when a purchase flow ends.
 */
package com.ixlevio.hexlines.billing;

public interface InventoryListener {

	void onPurchaseDone(BillingResult result, Purchase info);
}
