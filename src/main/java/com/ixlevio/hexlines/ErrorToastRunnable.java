/*
 * Shows a long toast reporting that the game state failed to load, using the context held by the
 * given GameThread.
 */
package com.ixlevio.hexlines;

import android.widget.Toast;

class ErrorToastRunnable implements Runnable
{
	final GameThread engine;
	
	ErrorToastRunnable(GameThread t)
	{
		engine = t;
	}
	
	@Override
	public void run()
	{
		Toast.makeText(engine.context, "Error: Failed to load game state", Toast.LENGTH_LONG).show();
	}
}
