/*
 * Cancel-button handler for ClearDataDialog that only cancels the dialog and leaves all stored
 * data as it was.
 */
package com.ixlevio.hexlines;

import android.content.DialogInterface;

class ClearDataFragmentCancelListener implements DialogInterface.OnClickListener
{
	final ClearDataDialog fragment;
	
	ClearDataFragmentCancelListener(ClearDataDialog frag)
	{
		fragment = frag;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}
