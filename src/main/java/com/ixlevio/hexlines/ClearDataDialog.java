/*
 * Dialog fragment that asks the user to confirm deleting the cached login, high score and online
 * score list data. Yes is handled by ClearDataFragmentYesListener and Cancel by
 * ClearDataFragmentCancelListener, and each listener is given this fragment.
 */
package com.ixlevio.hexlines;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class ClearDataDialog extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		
    	alert.setTitle("Clear data");
    	alert.setMessage("Delete cached login, high score and online score list data?");
			
    	alert.setPositiveButton("Yes", new ClearDataFragmentYesListener(this));
    	alert.setNegativeButton("Cancel", new ClearDataFragmentCancelListener(this));
		
    	return alert.create();
    }
}
