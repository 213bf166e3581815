/*
 * Stand-in for Google Play In-app Billing, which cannot be had here (see README, "Stand-ins").
 * An owned item; purchase state 0 means purchased.
 */
package com.ixlevio.hexlines.billing;

public class Purchase {

	public int getPurchaseState() {
		return 0;
	}
}
