/*
 * Handles the login dialog's submit button. It stores the typed name and password on the
 * ScoresActivity, where RefreshClickListener later reads them. It starts a LoginTask only when
 * both fields are non-empty.
 */
package com.ixlevio.hexlines;

import android.content.DialogInterface;
import android.widget.EditText;

class SubmitScoreListener implements DialogInterface.OnClickListener {
		
	final ScoresActivity activity;

	private final EditText nameField;
	private final EditText passwordField;

	SubmitScoreListener(ScoresActivity act, EditText name, EditText password) {
		activity = act;
		nameField = name;
		passwordField = password;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.username = nameField.getText().toString();
		activity.password = passwordField.getText().toString();
		if (!activity.username.equals("") && !activity.password.equals("")) {
			new LoginTask(activity).execute(activity.username, activity.password);
		}
	}
}
