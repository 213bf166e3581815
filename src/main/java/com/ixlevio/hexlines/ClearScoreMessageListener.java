/*
 * Button counterpart of the cancel listener: any click removes the SCORE_MESSAGE extra from the
 * intent that started the ScoresActivity.
 */
package com.ixlevio.hexlines;

import android.content.DialogInterface;

class ClearScoreMessageListener implements DialogInterface.OnClickListener {
	
	final ScoresActivity activity;
	
	ClearScoreMessageListener(ScoresActivity act) {
		activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.getIntent().removeExtra("com.ixlevio.hexlines.SCORE_MESSAGE");
	}
}
