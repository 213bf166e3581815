/*
 * Shows a preference screen built on PreferenceActivity. The summaries of the movement and
 * score-update lists show their current choice, clearing data asks for confirmation in a dialog,
 * and users without the ad-free upgrade get an added entry that launches IabActivity. Purchase
 * state arrives through the launching intent's isnoads and noads extras. Both dialogs are kept in
 * fields so that onStop can dismiss them, and onStop writes noads back into the intent so the
 * purchase-success dialog shows again if the screen is created anew.
 */
package com.ixlevio.hexlines;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

public class SettingsActivityOld extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	/**
	 * Set to this activity in onCreate; the dialog listeners use it for preferences, toasts and
	 * intents.
	 */
	Context activityContext;
	/**
	 * Static, so the value outlives the instance; both flags are overwritten from the intent on
	 * every onCreate.
	 */
	private static boolean noAdsPurchased = false;
	private static boolean showPurchaseDialog = false;
	private AlertDialog clearDataDialog = null;
	private AlertDialog purchaseDialog = null;
	
	/**
	 * Not cancelable, so Ok, which starts MainActivity with CLEAR_TOP, is the only way out.
	 */
	private void showPurchaseSuccessDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle("Purchase successful");
		alert.setMessage("Thank you for your support.\nGame will now restart for new changes to take effect.");
		alert.setCancelable(false);
		alert.setPositiveButton("Ok", new OldSettingsPurchaseOkListener(this));
		
		purchaseDialog = alert.create();
		purchaseDialog.show();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// 100 is the request code used to launch IabActivity. A result code of 0 equals
		// Activity.RESULT_CANCELED, and every other code counts as a purchase.
		if (requestCode == 100)
		{
			if (resultCode == 0)
			{
				Toast.makeText(this, "Purchase canceled", Toast.LENGTH_SHORT).show();
			}
			else
			{
				showPurchaseSuccessDialog();
			}
		}
    }
	
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        activityContext = this;
        
        noAdsPurchased = getIntent().getBooleanExtra("isnoads", false);
        showPurchaseDialog = getIntent().getBooleanExtra("noads", false);
        
        // Init update summaries
        ListPreference movementPref = (ListPreference)findPreference("pref_movement");
        // getEntry gives the label of the saved value, so the summary matches what was stored
        // before any change.
        movementPref.setSummary(movementPref.getEntry());
        movementPref.setOnPreferenceChangeListener(this);
        
        ListPreference scorePref = (ListPreference)findPreference("pref_score_update");
        scorePref.setSummary(scorePref.getEntry());
        scorePref.setOnPreferenceChangeListener(this);
        
        Preference clearPref = findPreference("pref_clear_data");
        clearPref.setOnPreferenceClickListener(this);
        
        // The purchase entry is built in code and appended to the end of the screen, only when the
        // upgrade is not owned.
        if (!noAdsPurchased)
        {
        	PreferenceScreen prefScreen = getPreferenceScreen();
        	
        	Preference noAdsPref = new Preference(this);
        	noAdsPref.setKey("pref_buy_noads");
        	noAdsPref.setTitle("Buy ad free version");
        	noAdsPref.setSummary("Remove ads from the game");
        	
        	prefScreen.addPreference(noAdsPref);
        	noAdsPref.setOnPreferenceClickListener(this);
        }
        
        if (showPurchaseDialog)
        {
        	showPurchaseSuccessDialog();
        }
    }
	
	@Override
	public boolean onPreferenceChange(Preference pref, Object value)
	{
		// The new value is looked up in the list to find its display label. Returning true lets
		// the change be saved, including for any other keys.
		if (pref.getKey().equals("pref_movement") || pref.getKey().equals("pref_score_update"))
		{
			ListPreference listPref = (ListPreference)pref;
			int listIndex = listPref.findIndexOfValue((String)value);
			
			listPref.setSummary(listPref.getEntries()[listIndex]);
		}
		return true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceClick(Preference pref)
	{
		if (pref.getKey().equals("pref_clear_data"))
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle("Clear data");
			alert.setMessage("Delete cached login, high score and online score list data?");
			
			alert.setPositiveButton("Yes", new OldSettingsClearYesListener(this));
			alert.setNegativeButton("Cancel", new OldSettingsClearCancelListener(this));
			
			clearDataDialog = alert.create();
			clearDataDialog.show();
		}
		else if (pref.getKey().equals("pref_buy_noads"))
		{
			startActivityForResult(new Intent(this, IabActivity.class), 100);
		}
		// Returning false reports the click as not consumed.
		return false;
	}
	
	@Override
    protected void onStop()
	{
		// Closes any dialog still open when the screen stops.
		if (clearDataDialog != null)
		{
			clearDataDialog.dismiss();
		}
		
		if (purchaseDialog != null)
		{
			// purchaseDialog stays non-null after dismissal, so every later onStop sets the flag
			// again; onCreate reads it and shows the success dialog once more.
			purchaseDialog.dismiss();
			
			((SettingsActivityOld)activityContext).getIntent().putExtra("noads", true);
		}
		
		super.onStop();
	}
}
