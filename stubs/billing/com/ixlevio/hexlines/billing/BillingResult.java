/*
 * Stand-in for Google Play In-app Billing, which cannot be had here (see README, "Stand-ins").
 * The outcome of a billing call: response 0 is success.
 */
package com.ixlevio.hexlines.billing;

public class BillingResult {

	public static final int OK = 0;
	public static final int USER_CANCELED = 1;

	private final int response;

	public BillingResult(int response) {
		this.response = response;
	}

	public boolean isSuccess() {
		return response == OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
