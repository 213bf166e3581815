/*
 * Click handler that starts a SyncScoresTask with the activity's stored username and password and
 * the hash from buildScoreHash.
 */
package com.ixlevio.hexlines;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {

	final ScoresActivity activity;

	RefreshClickListener(ScoresActivity act) {
		activity = act;
	}

	@Override
	public void onClick(View v) {
		new SyncScoresTask(activity).execute(activity.username, activity.password, activity.buildScoreHash());
	}
}
