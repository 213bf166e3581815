/*
 * Confirm handler that wipes saved data: it blanks the stored username and password preferences,
 * deletes the game_prefs and game_scores files from internal storage when they exist, and then
 * shows a short toast.
 */
package com.ixlevio.hexlines;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;

class OldSettingsClearYesListener implements DialogInterface.OnClickListener
{
	final SettingsActivityOld activity;
	
	OldSettingsClearYesListener(SettingsActivityOld act)
	{
		activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// commit() writes synchronously, so the blanked values are saved before the files are
		// deleted.
		PreferenceManager.getDefaultSharedPreferences(activity.activityContext).edit().putString("pref_username", "").putString("pref_password", "").commit();
		File prefFile = new File(activity.getFilesDir(), "game_prefs");
				
		if (prefFile.exists())
		{
			prefFile.delete();
		}
				
		File scoreFile = new File(activity.getFilesDir(), "game_scores");
				
		if (scoreFile.exists())
		{
			scoreFile.delete();
		}
				
		Toast.makeText(activity.activityContext, "Data cleared", Toast.LENGTH_SHORT).show();
	}
}
