/*
 * Dialog OK handler that returns from the old settings screen to MainActivity, built from the
 * activity's stored context.
 */
package com.ixlevio.hexlines;

import android.content.DialogInterface;
import android.content.Intent;

class OldSettingsPurchaseOkListener implements DialogInterface.OnClickListener
{
	final SettingsActivityOld activity;
	
	OldSettingsPurchaseOkListener(SettingsActivityOld act)
	{
		activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Intent mainIntent = new Intent(activity.activityContext, MainActivity.class);
        // If MainActivity is already in the task, the activities above it, such as this settings
        // screen, are finished.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(mainIntent);
	}
}
