/*
 * Click handler that opens the register dialog of the given ScoresActivity, whichever view was
 * clicked.
 */
package com.ixlevio.hexlines;

import android.view.View;

class ListClickListener implements View.OnClickListener {

	final ScoresActivity activity;
	
	ListClickListener(ScoresActivity act) {
		activity = act;
	}
	
	@Override
	public void onClick(View v) {
		activity.showRegisterDialog();
	}
}
