/*
 * Feeds the score ListView from the cached game_scores file. loadScores parses the pipe-separated
 * string and fills the rows in order, with a header at position 0 and ranked entries from 1. It
 * can also append a gap row and the player's own entry. getView styles each row by its position,
 * and isEnabled returning false makes no row clickable.
 */
package com.ixlevio.hexlines;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

class ScoreListAdapter extends ArrayAdapter {
	
	final ScoresActivity activity;

	/**
	 * -1 means no row is highlighted; loadScores sets it from the stored rank.
	 */
	private int highlightRow = -1;
	private int layoutRes;

	public ScoreListAdapter(ScoresActivity act, Context context, int layoutResource) {
		super(context, layoutResource);
		activity = act;
		layoutRes = layoutResource;
	}

	// Stored format: count|name|score|... followed by rank|name|score when highlighting
	final void loadScores(boolean autohighlight) {
		// read turns true only after a full read, so a missing file is skipped quietly and the
		// list stays as it was.
		boolean read = false;
		String dat = "";
		try {
			DataInputStream dis = new DataInputStream(activity.context.openFileInput("game_scores"));
			dat = dis.readUTF();
			dis.close();
			read = true;
		}
		catch (FileNotFoundException er) {}
		catch (IOException e) {
			e.printStackTrace();
		}
		if (read) {
			String[] scores = dat.split("\\|");
			if (scores.length > 0) {
				int count = Integer.parseInt(scores[0]);
				int entries;
				// With highlighting, the string ends in rank|name|score, so a count of 2 needs 8
				// parts, or 5 without; any other length is ignored.
				if (autohighlight) {
					entries = 4+count*2;
				} else {
					entries = 1+count*2;
				}
				if (entries == scores.length) {
					int pos = 1;
					this.clear();
					// Position 0 is the header row that getView draws as Player and Score.
					this.add(new ScoreEntry(activity, 0, "", 0));
					for (int i=1; i<=count; i++) {
						this.add(new ScoreEntry(activity, i, scores[pos], Integer.parseInt(scores[pos+1])));
						pos += 2;
					}
					highlightRow = -1;
					if (autohighlight) {
						highlightRow = Integer.parseInt(scores[pos]);
						// A rank of 50 or less highlights its own position. A higher rank appends
						// a gap row and the player's own entry, which land at positions 51 and 52
						// when 50 entries are listed.
						if (highlightRow > 50) {
							this.add(new ScoreEntry(activity, 0, "", 0));
							this.add(new ScoreEntry(activity, highlightRow, scores[++pos], Integer.parseInt(scores[++pos])));
						}
					}
					notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are recycled, so every branch below sets colour, size, shadow and text again
		// rather than relying on the inflated defaults.
		if (convertView == null) {
			LayoutInflater li = activity.getLayoutInflater();
			convertView = li.inflate(layoutRes, null);
		}
		
		TextView name = (TextView) convertView.findViewById(R.id.score_entry_usename);
		TextView score = (TextView) convertView.findViewById(R.id.score_entry_score);
		
		// Rows alternate white and light grey by position, the header included.
		if (position%2==0) {
			name.setBackgroundColor(Color.WHITE);
			score.setBackgroundColor(Color.WHITE);
		} else {
			name.setBackgroundColor(0xffeeeeee);
			score.setBackgroundColor(0xffeeeeee);
		}
		
		if (position == 0) {
			name.setTextColor(Color.LTGRAY);
			score.setTextColor(Color.LTGRAY);
			name.setTextSize(14);
			score.setTextSize(14);
			name.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
			score.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
			name.setText("Player");
			score.setText("Score");
		} else if (position == 51) {
			name.setTextColor(Color.GRAY);
			score.setTextColor(Color.GRAY);
			name.setTextSize(14);
			score.setTextSize(14);
			name.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
			score.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
			name.setText("...");
			score.setText("...");
		} else if (position == highlightRow || position == 52) {
			name.setTextColor(Color.BLACK);
			score.setTextColor(Color.BLACK);
			name.setTextSize(20);
			score.setTextSize(20);
			name.setShadowLayer(5, 0, 0, 0xff00b4ff);
			score.setShadowLayer(5, 0, 0, 0xff00b4ff);
			ScoreEntry entry = (ScoreEntry) getItem(position);
			name.setText(entry.rank+". "+entry.name);
			score.setText(String.valueOf(entry.score));
		} else {
			name.setTextColor(Color.DKGRAY);
			score.setTextColor(Color.DKGRAY);
			name.setTextSize(14);
			score.setTextSize(14);
			name.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
			score.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
			ScoreEntry entry = (ScoreEntry) getItem(position);
			name.setText(entry.rank+". "+entry.name);
			score.setText(String.valueOf(entry.score));
		}
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
}
