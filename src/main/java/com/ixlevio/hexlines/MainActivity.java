/*
 * Shows a progress spinner while billing setup runs, then leaves through setLoading(false). That
 * call starts GameActivity with noAds in the isnoads extra and finishes this activity, so back
 * does not return to the spinner. MainSetupListener and MainInventoryListener each receive this
 * activity.
 */
package com.ixlevio.hexlines;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.ixlevio.hexlines.billing.BillingHelper;

/**
 * Launcher: checks the ad-free purchase, then opens the game.
 */
public class MainActivity extends Activity {

	BillingHelper billingHelper;
	MainInventoryListener purchaseListener;
	/**
	 * Read only when setLoading(false) builds the game intent; with no owned purchase the launcher
	 * test sees false passed on.
	 */
	boolean noAds = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLoading(true);
		billingHelper = new BillingHelper();
		purchaseListener = new MainInventoryListener(this);
		billingHelper.startSetup(new MainSetupListener(this));
	}

	final void setLoading(boolean loading) {
		if (loading) {
			setContentView(new ProgressBar(this));
		} else {
			Intent intent = new Intent(this, GameActivity.class);
			intent.putExtra("isnoads", noAds);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
		super.onDestroy();
	}
}
