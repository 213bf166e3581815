/*
 * One row of the score list: rank, player name and score; rank 0 marks the header and gap rows.
 */
package com.ixlevio.hexlines;

class ScoreEntry {
	
	final ScoresActivity activity;
	
	int rank;
	String name;
	int score;
	
	ScoreEntry(ScoresActivity act, int newRank, String newName, int newScore) {
		activity = act;
		rank = newRank;
		name = newName;
		score = newScore;
	}
}
