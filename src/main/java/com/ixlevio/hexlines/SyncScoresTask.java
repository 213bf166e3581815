/*
 * Syncs the player's score with the online score table without blocking the UI thread. On a
 * success reply, any returned "score" array is stored as 22 ints in game_prefs and the "list"
 * string is stored in game_scores. The UI thread then reloads the high score and the score list
 * from those files. Like LoginTask and RegisterTask, it replaces whatever task screen.task holds.
 * While it runs, it also disables the update button when scoreUpdateMode is 1.
 */
package com.ixlevio.hexlines;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

class SyncScoresTask extends AsyncTask<String, Void, Integer>
{
	final ScoresActivity screen;
	
	SyncScoresTask(ScoresActivity s)
	{
		screen = s;
	}
	
	@Override
	protected Integer doInBackground(String... params)
	{
		return sync(params);
	}

	@Override
	protected void onPreExecute()
	{
		if (screen.task != null)
		{
			screen.task.cancel(true);
			screen.task = null;
			// A cancelled task never removes its progress bar.
			screen.messageLayout.removeView(screen.progressBar);
		}
		
		screen.task = this;
		
		// Only screens in mode 1 that have an update button get it locked; handleSyncResult
		// unlocks it under the same test.
		if (screen.updateButton != null && screen.scoreUpdateMode == 1)
		{
			screen.updateButton.setEnabled(false);
		}
		
		screen.messageLayout.addView(screen.progressBar);
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		handleSyncResult(result);
	}

	protected Integer sync(String... params)
	{
		// Starts at 1 and becomes 0 on any local failure, or the server's own code when that code
		// is not 1.
		int result = 1;
		int success = 0;
		
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		
		queryParams.add(new BasicNameValuePair("action", "sync"));
		queryParams.add(new BasicNameValuePair("player", params[0]));
		queryParams.add(new BasicNameValuePair("pcode", params[1]));
		queryParams.add(new BasicNameValuePair("score", params[2]));
		
		JSONObject jsonResult = screen.scoreTable.post(queryParams);
		
		if (!isCancelled() && jsonResult != null)
		{
			String list = null;
			
			try
			{
				String status = jsonResult.getString("success");
				
				// Read before the status is checked, so a reply without "list" throws into the
				// JSONException branch and returns 0.
				list = jsonResult.getString("list");
				
				if (status != null && list != null)
				{
					success = Integer.parseInt(status);
					
					if (success == 1)
					{
						if (jsonResult.has("score"))
						{
							String scoreString = jsonResult.getString("score");
							int[] serverScore = new int[22];
							
							// Drops the first 6 and last 2 characters and splits the rest on
							// semicolons. Only exactly 44 pieces are parsed; otherwise serverScore
							// stays all zeros, and zeros are what gets written.
							String[] parts = scoreString.substring(6, scoreString.length() - 2).split(";");
							
							if (parts.length == 44)
							{
								int idx = 0;
								
								// Values sit at the odd positions of the split list
								for (int i = 0; i < 22; i++)
								{
									idx++;
									// substring(2) skips a two-character prefix on each value
									// piece before parsing it.
									serverScore[i] = Integer.parseInt(parts[idx].substring(2));
									idx++;
								}
							}
							
							// Overwrites game_prefs with exactly 22 ints (88 bytes); the finally
							// block closes the stream even if a write fails.
							DataOutputStream out = new DataOutputStream(screen.context.openFileOutput("game_prefs", Context.MODE_PRIVATE));
							
							try
							{
								for (int i = 0; i < 22; i++)
								{
									out.writeInt(serverScore[i]);
								}
								
								out.flush();
							}
							finally
							{
								out.close();
							}
						}
						
						DataOutputStream out = new DataOutputStream(screen.context.openFileOutput("game_scores", Context.MODE_PRIVATE));
						
						try
						{
							// writeUTF prefixes the string with its encoded length and throws for
							// more than 65535 encoded bytes, which lands in the IOException
							// branch.
							out.writeUTF(list);
							out.flush();
						}
						finally
						{
							out.close();
						}
					}
					else
					{
						// Passes a non-1 server code straight through, and handleSyncResult treats
						// it as a failure.
						result = success;
					}
				}
				else
				{
					result = 0;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				result = 0;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				result = 0;
			}
		}
		else
		{
			// Covers both a cancelled task and a null reply from post.
			result = 0;
		}
		
		return result;
	}
	
	protected void handleSyncResult(Integer result)
	{
        // Cleared before the isCancelled check so the screen never keeps a reference to a finished
        // task.
        screen.task = null;
		
		if (!isCancelled())
		{
			screen.messageLayout.removeView(screen.progressBar);
			
			if (screen.updateButton != null && screen.scoreUpdateMode == 1)
			{
				screen.updateButton.setEnabled(true);
			}
			
			if (result == 1)
			{
				// Reads back the data written in sync: the high score view is looked up again and
				// set, and the adapter reloads the list.
				int highScore = ScoresActivity.readHighScore(screen.context);
				screen.highScoreView = (TextView)screen.findViewById(R.id.view_high_score);
				screen.highScoreView.setText(String.valueOf(highScore));
				
				screen.scoreAdapter.loadScores(true);
				
				// Resets the update-required flag that LoginTask sets to 1 before it starts a
				// sync.
				PreferenceManager.getDefaultSharedPreferences(screen.context).edit().putInt("pref_score_update_required", 0).commit();
				Toast.makeText(screen.context, "Successfully synchronized score list", Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(screen.context, "Failed to synchronize score list", Toast.LENGTH_LONG).show();
			}
		}
	}
}
