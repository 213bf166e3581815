/*
 * Dialog button handler that cancels its dialog for any button, exactly as CancelDialogListener
 * does.
 */
package com.ixlevio.hexlines;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	
	final ScoresActivity activity;

	DismissDialogListener(ScoresActivity act) {
		activity = act;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
