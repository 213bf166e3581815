/*
 * The host's part of a start (see README, "Start"): Robolectric stands in for the device. This
 * launches MainActivity as the launcher does, follows it into GameActivity, waits until the first
 * three balls stand, writes the last frame to target/screen.png and prints the score.
 * Run it with: mvn -q test -Dtest=StartGame
 */
package com.ixlevio.hexlines;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.ixlevio.hexlines.surface.ShadowHexSurface;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {

	@Test
	public void start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		GameThread thread = game.get().view.thread;
		long end = System.currentTimeMillis() + 30000;
		while (standingBalls(thread) < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more frame, so the picture shows the last ball at its full size.
		Thread.sleep(100);
		Bitmap frame = ((ShadowHexSurface) Shadow.extract(game.get().view)).getLastFrame();
		File screen = new File("target/screen.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(screen);
		frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Balls: " + standingBalls(thread) + ", score: " + thread.score);
		System.out.println("Screen: " + screen);
		game.pause().stop().destroy();
	}

	private static int standingBalls(GameThread thread) {
		int count = 0;
		Piece[] cells = thread.cells;
		if (cells != null)
			for (Piece p : cells)
				if (p != null && p.state == 0)
					count++;
		return count;
	}
}
