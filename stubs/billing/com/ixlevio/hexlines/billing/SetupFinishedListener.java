/*
 * Stand-in for Google Play In-app Billing, which cannot be had here (see README, "Stand-ins").
 * Told when billing setup ends.
 */
package com.ixlevio.hexlines.billing;

public interface SetupFinishedListener {

	void onSetupDone(BillingResult result);
}
