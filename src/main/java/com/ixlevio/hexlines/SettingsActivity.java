package com.ixlevio.hexlines;

import android.app.Activity;
import android.os.Bundle;

public class SettingsActivity extends Activity {

	// Read by SettingsFragment, which offers the purchase only when this is false
	static boolean noAds = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		noAds = getIntent().getBooleanExtra("isnoads", false);
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
