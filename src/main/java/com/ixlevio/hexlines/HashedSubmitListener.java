/*
 * Handles the register dialog's submit button. It copies the three fields into the ScoresActivity
 * and acts only when all of them are non-empty. It then builds a salted string from the email and
 * the name and replaces it with its MD5 digest, written as 32 lowercase hex digits. Finally it
 * starts a RegisterTask with the email, name, password and that hash.
 */
package com.ixlevio.hexlines;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class HashedSubmitListener implements DialogInterface.OnClickListener {
	
	final ScoresActivity activity;

	private final EditText emailField;
	private final EditText nameField;
	private final EditText passwordField;

	HashedSubmitListener(ScoresActivity act, EditText email, EditText name, EditText password) {
		activity = act;
		emailField = email;
		nameField = name;
		passwordField = password;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.email = emailField.getText().toString();
		activity.registerUsername = nameField.getText().toString();
		activity.registerPassword = passwordField.getText().toString();
		// Only fields that are exactly empty are rejected; a field of spaces passes.
		if (!activity.email.equals("") && !activity.registerUsername.equals("") && !activity.registerPassword.equals("")) {
			String nickHash_pre = "SALT_PREFIX_" + activity.email + "_SALT_MIDDLE_" + activity.registerUsername + "_SALT_SUFFIX";
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				byte[] nickHash_post_bytes = digest.digest(nickHash_pre.getBytes("UTF-8"));
				StringBuffer temp_buffer = new StringBuffer();
				// two lowercase hex digits per byte
				for (int i = 0; i < nickHash_post_bytes.length; i++) {
					// Adding 0x100 forces three hex digits, so substring(1,3) keeps two digits
					// with the leading zero: byte 0x0A gives 10a, then 0a.
					temp_buffer.append(Integer.toHexString(0x0100 + (nickHash_post_bytes[i] & 0x00FF)).substring(1,3));
				}
				nickHash_pre = temp_buffer.toString();
			} catch (UnsupportedEncodingException e) {
			} catch (NoSuchAlgorithmException e) {
			}
			new RegisterTask(activity).execute(activity.email, activity.registerUsername, activity.registerPassword, nickHash_pre);
		}
	}
}
