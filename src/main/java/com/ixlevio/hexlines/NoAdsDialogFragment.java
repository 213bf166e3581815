/*
 * Builds the alert shown after a purchase succeeds; the settings tests show its Ok button, through
 * NoAdsDialogOkListener, starting MainActivity again so the launcher checks the purchase anew.
 */
package com.ixlevio.hexlines;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class NoAdsDialogFragment extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle("Purchase successful");
		alert.setMessage("Thank you for your support.\nGame will now restart for new changes to take effect.");
		alert.setPositiveButton("Ok", new NoAdsDialogOkListener(this));

		return alert.create();
	}
}
