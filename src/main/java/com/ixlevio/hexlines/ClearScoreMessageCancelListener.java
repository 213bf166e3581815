/*
 * When a dialog is cancelled, removes the SCORE_MESSAGE extra from the ScoresActivity's intent, so
 * later reads of that intent no longer find it.
 */
package com.ixlevio.hexlines;

import android.content.DialogInterface;

class ClearScoreMessageCancelListener implements DialogInterface.OnCancelListener {
		
	final ScoresActivity activity;
			
	ClearScoreMessageCancelListener(ScoresActivity act) {
		activity = act;
	}
		
	@Override
	public void onCancel(DialogInterface dialog) {
		activity.getIntent().removeExtra("com.ixlevio.hexlines.SCORE_MESSAGE");
	}
}
