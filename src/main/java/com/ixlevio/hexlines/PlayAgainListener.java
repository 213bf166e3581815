/*
 * Dialog button handler that starts a new GameActivity and finishes the ScoresActivity, so going
 * back does not return to the scores.
 */
package com.ixlevio.hexlines;

import android.content.DialogInterface;
import android.content.Intent;

class PlayAgainListener implements DialogInterface.OnClickListener {
	
	final ScoresActivity activity;

	PlayAgainListener(ScoresActivity act) {
		activity = act;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivity(new Intent(activity.context, GameActivity.class));
		activity.finish();
	}
	
}
