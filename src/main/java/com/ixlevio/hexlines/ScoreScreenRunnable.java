/*
 * Opens ScoresActivity with the engine's score passed as a string extra, then finishes the game
 * screen by casting the engine's context to GameActivity.
 */
package com.ixlevio.hexlines;

import android.content.Intent;

class ScoreScreenRunnable implements Runnable
{
	final GameThread engine;
	
	ScoreScreenRunnable(GameThread t)
	{
		engine = t;
	}
	
	@Override
	public void run()
	{
		String score = String.valueOf(engine.score);
		Intent intent = new Intent(engine.context, ScoresActivity.class);
		intent.putExtra("com.ixlevio.hexlines.SCORE_MESSAGE", score);
		engine.context.startActivity(intent);
		((GameActivity)engine.context).finish();
	}
}
