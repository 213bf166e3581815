package com.ixlevio.hexlines;

import android.app.Activity;
import android.os.Bundle;

public class GameActivity extends Activity {

	boolean noAds;
	HexView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		noAds = getIntent().getBooleanExtra("isnoads", false);
		view = new HexView(this);
		setContentView(view);
	}

	@Override
	protected void onPause() {
		// Saves the game and pauses its loop.
		view.thread.setRunning(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sets a game paused by onPause running again.
		if (view.thread.isPaused())
			view.thread.setRunning(true);
	}
}
