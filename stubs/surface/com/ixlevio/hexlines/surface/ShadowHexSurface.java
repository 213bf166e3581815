/*
 * Stand-in for the device's drawing surface, test scope only (see README, "Stand-ins").
 * Robolectric's SurfaceView hands out no canvas and never calls its holder's callbacks, so a game
 * loop cannot draw. This shadow, registered in robolectric.properties, creates the surface once
 * the view is laid out (surfaceCreated, then surfaceChanged with the view's size), destroys it
 * when the view is detached, hands out a Canvas over a Bitmap of the view's size at about 60
 * frames a second, and keeps the last posted frame. As on a device, the surface is also
 * destroyed when the view's activity stops, and created again when it starts while laid out.
 */
package com.ixlevio.hexlines.surface;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowHexSurface extends ShadowSurfaceView {

	private final Holder holder = new Holder();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	@Implementation
	protected void onAttachedToWindow() {
		if (realView.getContext() instanceof Activity)
			((Activity) realView.getContext()).registerActivityLifecycleCallbacks(new Lifecycle());
		realView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				int w = r - l;
				int h = b - t;
				if (w > 0 && h > 0 && (!holder.created || w != holder.width || h != holder.height)) {
					holder.width = w;
					holder.height = h;
					create();
				}
			}
		});
	}

	private void create() {
		if (!holder.created) {
			holder.created = true;
			for (SurfaceHolder.Callback c : holder.callbacks())
				c.surfaceCreated(holder);
		}
		for (SurfaceHolder.Callback c : holder.callbacks())
			c.surfaceChanged(holder, PixelFormat.RGBA_8888, holder.width, holder.height);
	}

	@Implementation
	protected void onDetachedFromWindow() {
		// As on a device, the surface stays valid until surfaceDestroyed returns.
		if (holder.created) {
			for (SurfaceHolder.Callback c : holder.callbacks())
				c.surfaceDestroyed(holder);
			holder.created = false;
		}
	}

	/** The activity's stop and start, which a device follows by destroying and creating the surface. */
	private class Lifecycle implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityStopped(Activity activity) {
			onDetachedFromWindow();
		}

		@Override
		public void onActivityStarted(Activity activity) {
			if (!holder.created && holder.width > 0)
				create();
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle state) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle state) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}

	/** The last frame that the view's surface posted, or null before the first. */
	public Bitmap getLastFrame() {
		return holder.lastFrame;
	}

	public static class Holder extends FakeSurfaceHolder {

		private final ReentrantLock lock = new ReentrantLock();
		volatile boolean created = false;
		int width;
		int height;
		private Bitmap frame;
		volatile Bitmap lastFrame;
		private long lastPost = 0;

		List<SurfaceHolder.Callback> callbacks() {
			return new ArrayList<SurfaceHolder.Callback>(getCallbacks());
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			if (!created)
				return null;
			// A real surface hands out a canvas once a frame.
			long wait = lastPost + 16 - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			lock.lock();
			frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			return new Canvas(frame);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			lastFrame = frame;
			lastPost = System.currentTimeMillis();
			lock.unlock();
		}
	}
}
