/*
 * Downloads the score listing in the background, caches it in the private file game_scores, then
 * reloads the list. The ScoresActivity's task field holds the one running fetch. onPreExecute
 * cancels any earlier fetch and shows the progress bar. doInBackground posts action=get_listing
 * through scoreTable and writes the list field when success is 1. onPostExecute clears task,
 * removes the bar, reloads the adapter and resets the pref_score_update_required flag to 0.
 */
package com.ixlevio.hexlines;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

class FetchScoresTask extends AsyncTask<Void, Void, Integer> {

	final ScoresActivity activity;

	FetchScoresTask(ScoresActivity act) {
		activity = act;
	}

	@Override
	protected Integer doInBackground(Void... nothing) {
		// Stays 0 unless the reply's success field is parsed, so a null reply, a cancelled task or
		// a missing JSON field all return 0.
		int success = 0;
		List<NameValuePair> formValues = new ArrayList<NameValuePair>();
		formValues.add(new BasicNameValuePair("action", "get_listing"));
		JSONObject result = activity.scoreTable.post(formValues);
		if (!isCancelled() && result != null) {
			try {
				String str_success = result.getString("success");
				String scores = result.getString("list");
				if (str_success != null && scores != null) {
					success = Integer.parseInt(str_success);
					if (success == 1) {
						// writeUTF stores a length-prefixed string to match the readUTF in
						// ScoreListAdapter.loadScores. A list over 65535 encoded bytes makes it
						// throw an IOException, which returns 0.
						DataOutputStream dos = new DataOutputStream(activity.context.openFileOutput("game_scores", Context.MODE_PRIVATE));
						try {
							dos.writeUTF(scores);
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				success = 0;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Integer result) {
		activity.task = null;
		if (!isCancelled()) {
			activity.messageLayout.removeView(activity.progressBar);
			// 1 is the success code the server sent back.
			if (result == 1) {
				activity.scoreAdapter.loadScores(false);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.context);
				prefs.edit().putInt("pref_score_update_required", 0).commit();
			} else {
				Toast.makeText(activity.context, "Failed to retrieve score list", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onPreExecute() {
		if (activity.task != null) {
			activity.task.cancel(true);
			activity.task = null;
			// A cancelled task never removes its progress bar.
			activity.messageLayout.removeView(activity.progressBar);
		}
		activity.task = this;
		activity.messageLayout.addView(activity.progressBar);
	}
}
