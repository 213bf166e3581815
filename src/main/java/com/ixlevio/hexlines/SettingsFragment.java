/*
 * Preference fragment that behaves like SettingsActivityOld but uses dialog fragments. List
 * summaries follow the selected entry, clear-data opens ClearDataDialog, and the buy entry is
 * added only while SettingsActivity.noAds is false. The purchase result returns to this fragment,
 * where a non-cancel result shows NoAdsDialogFragment.
 */
package com.ixlevio.hexlines;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Toast;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// Request code 100 is the one used below for IabActivity; a result code of 0 equals
		// Activity.RESULT_CANCELED.
		if (requestCode == 100)
		{
			if (resultCode == 0)
			{
				Toast.makeText(getActivity(), "Purchase canceled", Toast.LENGTH_SHORT).show();
			}
			else
			{
				DialogFragment purchaseDialog = new NoAdsDialogFragment();
				// setCancelable(false) keeps back presses and outside touches from dismissing the
				// purchase dialog.
				purchaseDialog.setCancelable(false);
				purchaseDialog.show(getFragmentManager(), "NoAdsDialog");
			}
		}
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        // Init update summaries
        ListPreference movementPref = (ListPreference)findPreference("pref_movement");
        movementPref.setSummary(movementPref.getEntry());
        movementPref.setOnPreferenceChangeListener(this);
        
        ListPreference scorePref = (ListPreference)findPreference("pref_score_update");
        scorePref.setSummary(scorePref.getEntry());
        scorePref.setOnPreferenceChangeListener(this);
        
        Preference clearPref = findPreference("pref_clear_data");
        clearPref.setOnPreferenceClickListener(this);
        
        // Reads the static flag held by SettingsActivity rather than an intent extra.
        if (!SettingsActivity.noAds)
        {
        	PreferenceScreen prefScreen = getPreferenceScreen();
        	
        	Preference noAdsPref = new Preference(getActivity());
        	noAdsPref.setKey("pref_buy_noads");
        	noAdsPref.setTitle("Buy ad free version");
        	noAdsPref.setSummary("Remove ads from the game");
        	
        	prefScreen.addPreference(noAdsPref);
        	noAdsPref.setOnPreferenceClickListener(this);
        }
    }
	
	@Override
	public boolean onPreferenceChange(Preference pref, Object value)
	{
		if (pref.getKey().equals("pref_movement") || pref.getKey().equals("pref_score_update"))
		{
			ListPreference listPref = (ListPreference)pref;
			// findIndexOfValue maps the new value to its position, and the entry at that position
			// becomes the summary; returning true lets the change be saved.
			int listIndex = listPref.findIndexOfValue((String)value);
			
			listPref.setSummary(listPref.getEntries()[listIndex]);
		}
		return true;
	}
	
	@Override
	public boolean onPreferenceClick(Preference pref)
	{
		if (pref.getKey().equals("pref_clear_data"))
		{
			DialogFragment clearDialog = new ClearDataDialog();
			clearDialog.show(getFragmentManager(), "ClearDataDialog");
		}
		else if (pref.getKey().equals("pref_buy_noads"))
		{
			// Started from the fragment so that the result comes back to this fragment's
			// onActivityResult with code 100.
			startActivityForResult(new Intent(getActivity(), IabActivity.class), 100);
		}
		return false;
	}
}
