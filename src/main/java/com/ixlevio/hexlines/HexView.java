package com.ixlevio.hexlines;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The game's drawing surface. A GameThread draws on it while the surface exists; a thread starts
 * only once, so a surface that comes back gets a new GameThread, which loads the saved game.
 */
class HexView extends SurfaceView implements SurfaceHolder.Callback {

	GameThread thread;

	HexView(Context context) {
		super(context);
		getHolder().addCallback(this);
		thread = new GameThread(this, getHolder(), context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return thread.onTouch(e);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (thread.getState() != Thread.State.NEW)
			thread = new GameThread(this, holder, getContext());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (thread.getState() == Thread.State.NEW) {
			thread.setViewSize(width, height);
			thread.setRunning(true);
			thread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		thread.release();
		boolean retry = true;
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}
}
