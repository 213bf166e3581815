/*
 * Logs the player in to the online score table without blocking the UI thread. The request is
 * built and posted in doInBackground, and the numeric "success" code reaches handleLoginResult on
 * the UI thread, which updates the shared ScoresActivity. The task shares screen.task with
 * RegisterTask and SyncScoresTask, and a newly started task cancels whichever one that field
 * holds. A successful login chains straight into a SyncScoresTask.
 */
package com.ixlevio.hexlines;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

class LoginTask extends AsyncTask<String, Void, Integer>
{
	final ScoresActivity screen;
	
	LoginTask(ScoresActivity s)
	{
		screen = s;
	}
	
	@Override
	protected Integer doInBackground(String... params)
	{
		return login(params);
	}

	@Override
	protected void onPreExecute()
	{
		// Cancels any network task the screen is running so this one replaces it. The progress bar
		// is removed first so that the addView below does not find it already attached.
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
		handleLoginResult(result);
	}

	/**
	 * params[0] is sent as player and params[1] as pcode. The server's code is returned as is (1
	 * success, 0 wrong credentials, 2 inactive, going by the toasts). The result stays -1 when the
	 * task is cancelled or post returns null.
	 */
	protected Integer login(String... params)
	{
		int result = -1;
		
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		
		queryParams.add(new BasicNameValuePair("action", "login"));
		queryParams.add(new BasicNameValuePair("player", params[0]));
		queryParams.add(new BasicNameValuePair("pcode", params[1]));
		
		JSONObject jsonResult = screen.scoreTable.post(queryParams);
		
		if (!isCancelled() && jsonResult != null)
		{
			try
			{
				String success = jsonResult.getString("success");
				
				if (success != null)
				{
					result = Integer.parseInt(success);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	protected void handleLoginResult(Integer result)
	{
		// Cleared first so that the SyncScoresTask started below does not find this task in
		// screen.task and cancel it.
		screen.task = null;
		
		if (!isCancelled())
		{
			screen.messageLayout.removeView(screen.progressBar);
			
			if (result == 1)
			{
				// Stores the credentials held on the screen, not the task parameters, and marks
				// the scores as needing an update before the sync starts.
				PreferenceManager.getDefaultSharedPreferences(screen.context).edit().putString("pref_username", screen.username).putString("pref_password", screen.password).commit();
				screen.removeLoginButtons();
				PreferenceManager.getDefaultSharedPreferences(screen.context).edit().putInt("pref_score_update_required", 1).commit();
				SyncScoresTask syncTask = new SyncScoresTask(screen);
				// execute runs the sync's onPreExecute at once on this thread, which adds back the
				// progress bar removed above.
				syncTask.execute(screen.username, screen.password, screen.buildScoreHash());
			}
			else
			{
				screen.loginButton.setEnabled(true);
				screen.registerButton.setEnabled(true);
					
				if (result == 0)
				{
					Toast.makeText(screen.context, "Login failed, incorrect username/password", Toast.LENGTH_LONG).show();
				}
				else if (result == 2)
				{
					Toast.makeText(screen.context, "Login failed, account not active", Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(screen.context, "Login failed", Toast.LENGTH_LONG).show();
				}
					
				// Every non-1 result, including -1 from a failed request, re-enables the buttons
				// and reopens the login dialog.
				screen.showLoginDialog();
			}
		}
	}
}
