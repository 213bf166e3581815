/*
 * Stand-in for Google Play In-app Billing, which cannot be had here (see README, "Stand-ins").
 * Told when an inventory query ends.
 */
package com.ixlevio.hexlines.billing;

public interface InventoryListener2 {

	void onInventoryLoaded(BillingResult result, Inventory inv);
}
