/*
 * Dialog button handler that, when pressed, opens MainActivity from the fragment's host activity
 * with new-task and clear-top flags.
 */
package com.ixlevio.hexlines;

import android.content.DialogInterface;
import android.content.Intent;

class NoAdsDialogOkListener implements DialogInterface.OnClickListener
{
	final NoAdsDialogFragment fragment;
	
	NoAdsDialogOkListener(NoAdsDialogFragment frag)
	{
		fragment = frag;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Intent mainIntent = new Intent(fragment.getActivity(), MainActivity.class);
        // If MainActivity is already in the task, CLEAR_TOP finishes the activities above it
        // rather than stacking another copy.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fragment.startActivity(mainIntent);
	}
}
