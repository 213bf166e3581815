/*
 * Dialog button handler that only cancels its dialog and changes no stored data.
 */
package com.ixlevio.hexlines;

import android.content.DialogInterface;

class OldSettingsClearCancelListener implements DialogInterface.OnClickListener
{
	final SettingsActivityOld activity;
	
	OldSettingsClearCancelListener(SettingsActivityOld act)
	{
		activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// cancel() also fires the dialog's cancel listener, if one is set.
		dialog.cancel();
	}
}
