/*
 * Yes-button handler for ClearDataDialog that wipes the locally cached account and score data,
 * then confirms with a short toast.
 */
package com.ixlevio.hexlines;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;

class ClearDataFragmentYesListener implements DialogInterface.OnClickListener
{
	final ClearDataDialog fragment;
	
	ClearDataFragmentYesListener(ClearDataDialog frag)
	{
		fragment = frag;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Writes empty strings instead of removing the keys, so the keys stay present with blank
		// values; commit() saves synchronously before the files are touched.
		PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit().putString("pref_username", "").putString("pref_password", "").commit();
		// game_prefs and game_scores are private files in the app's internal storage; the exists()
		// checks skip any file that was never written.
		File prefFile = new File(fragment.getActivity().getFilesDir(), "game_prefs");
				
		if (prefFile.exists())
		{
			prefFile.delete();
		}
				
		File scoreFile = new File(fragment.getActivity().getFilesDir(), "game_scores");
				
		if (scoreFile.exists())
		{
			scoreFile.delete();
		}
				
		Toast.makeText(fragment.getActivity(), "Data cleared", Toast.LENGTH_SHORT).show();
	}
}
