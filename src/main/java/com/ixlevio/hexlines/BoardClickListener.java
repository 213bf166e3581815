/*
 * Click handler that opens the login dialog of the given ScoresActivity, whichever view was
 * clicked.
 */
package com.ixlevio.hexlines;

import android.view.View;

class BoardClickListener implements View.OnClickListener {

	final ScoresActivity activity;
	
	BoardClickListener(ScoresActivity act) {
		activity = act;
	}
	
	@Override
	public void onClick(View v) {
		activity.showLoginDialog();
	}
}
