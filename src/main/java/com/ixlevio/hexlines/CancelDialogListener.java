/*
 * Dialog button handler that cancels its dialog for any button, which also fires any cancel
 * listener set on that dialog.
 */
package com.ixlevio.hexlines;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

	final ScoresActivity activity;

	CancelDialogListener(ScoresActivity act) {
		activity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
