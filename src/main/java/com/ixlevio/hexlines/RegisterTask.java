/*
 * Registers a new account with the online score table without blocking the UI thread. The request
 * is posted in doInBackground, and handleRegisterResult updates the ScoresActivity on the UI
 * thread. The task shares screen.task with LoginTask and SyncScoresTask, and starting it cancels
 * the task that field holds. On a server refusal, the error text is passed back through
 * screen.registerError.
 */
package com.ixlevio.hexlines;

import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

class RegisterTask extends AsyncTask<String, Void, Integer>
{
	final ScoresActivity screen;
	
	RegisterTask(ScoresActivity s)
	{
		screen = s;
	}
	
	@Override
	protected Integer doInBackground(String... params)
	{
		return register(params);
	}

	@Override
	protected void onPreExecute()
	{
		// Replaces any running screen task. The progress bar is detached first because the
		// cancelled task will not remove it, and addView below needs it free.
		if (screen.task != null)
		{
			screen.task.cancel(true);
			screen.task = null;
			// A cancelled task never removes its progress bar.
			screen.messageLayout.removeView(screen.progressBar);
		}
		
		screen.task = this;
		screen.loginButton.setEnabled(false);
		screen.registerButton.setEnabled(false);
		screen.messageLayout.addView(screen.progressBar);
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		handleRegisterResult(result);
	}

	/**
	 * params are sent in order as email, player, pcode and sfs. The result is the server's
	 * "success" code, or -1 when cancelled, when there is no reply or when the JSON fails to read.
	 */
	protected Integer register(String... params)
	{
		int result = -1;
		
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		
		queryParams.add(new BasicNameValuePair("action", "register"));
		queryParams.add(new BasicNameValuePair("email", params[0]));
		queryParams.add(new BasicNameValuePair("player", params[1]));
		queryParams.add(new BasicNameValuePair("pcode", params[2]));
		queryParams.add(new BasicNameValuePair("sfs", params[3]));
		
		JSONObject jsonResult = screen.scoreTable.post(queryParams);
		
		if (!isCancelled() && jsonResult != null)
		{
			try
			{
				String success = jsonResult.getString("success");
				
				if (success != null)
				{
					result = Integer.parseInt(success);
					
					// Only a 0 result records the server's error text; null becomes "" so that the
					// isEmpty test in handleRegisterResult can run.
					if (result == 0)
					{
						screen.registerError = jsonResult.getString("error");
						
						if (screen.registerError == null)
						{
							screen.registerError = "";
						}
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				// Reset because parsing may already have set result to 0 before reading the error
				// field threw.
				result = -1;
			}
		}
		
		return result;
	}
	
	protected void handleRegisterResult(Integer result)
	{
		screen.task = null;
		
		if (!isCancelled())
		{
			screen.messageLayout.removeView(screen.progressBar);
			
			if (result == 1)
			{
				Toast.makeText(screen.context, "Thank you for registering. Account activation link has been sent to your email address.", Toast.LENGTH_LONG).show();
				// Success does not log the user in; it reopens the login dialog so the user can
				// sign in once the account is active.
				screen.showLoginDialog();
			}
			else
			{
				screen.loginButton.setEnabled(true);
				screen.registerButton.setEnabled(true);
					
				// Reads whatever screen.registerError holds; during this task it is set only when
				// the server answered 0.
				if (!screen.registerError.isEmpty())
				{
					Toast.makeText(screen.context, "Registration failed. " + screen.registerError, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(screen.context, "Registration failed", Toast.LENGTH_LONG).show();
				}
				
				screen.showRegisterDialog();
			}
		}
	}
}
