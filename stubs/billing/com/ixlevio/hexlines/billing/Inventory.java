/*
 * Stand-in for Google Play In-app Billing, which cannot be had here (see README, "Stand-ins").
 * The items that the user owns, by SKU.
 */
package com.ixlevio.hexlines.billing;

import java.util.Set;

public class Inventory {

	private final Set<String> owned;

	Inventory(Set<String> owned) {
		this.owned = owned;
	}

	public Purchase getPurchase(String sku) {
		return owned.contains(sku) ? new Purchase() : null;
	}
}
