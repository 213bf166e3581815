package com.ixlevio.hexlines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	static final int BLUE = 2, GREEN = 1, YELLOW = 3, BLUE_X2 = 9, BLUE_BOMB = 16, RAINBOW = 21;

	ActivityController<GameActivity> game;

	@After
	public void tearDown() {
		// Destroying detaches the view, which releases the game thread.
		if (game != null)
			game.pause().stop().destroy();
	}

	static int cell(int col, int row) {
		return col * 8 + row;
	}

	static int[] emptyBoard() {
		int[] board = new int[76];
		Arrays.fill(board, -1);
		return board;
	}

	/** Writes game_state in GameThread.saveGame's layout, unmasked (generator word 9 is 0). */
	static void writeGameState(int score, int storedScore, int[] board) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		DataOutputStream out = new DataOutputStream(ctx.openFileOutput("game_state", Context.MODE_PRIVATE));
		for (int i = 0; i < 115; i++)
			out.writeInt(0);
		out.writeInt(storedScore);
		int[] state = new int[115];
		state[0] = 1;
		state[35] = score;
		System.arraycopy(board, 0, state, 36, 76);
		state[112] = GREEN;
		state[113] = YELLOW;
		state[114] = GREEN;
		for (int v : state)
			out.writeInt(v);
		out.close();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int field(GameThread t, String name) throws Exception {
		Field f = GameThread.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(t) instanceof Boolean ? ((Boolean) f.get(t) ? 1 : 0) : f.getInt(t);
	}

	GameThread thread() {
		return game.get().view.thread;
	}

	/** Starts GameActivity and waits until the game waits for input (MODE_NORMAL). */
	GameThread startGame() throws Exception {
		game = Robolectric.buildActivity(GameActivity.class).setup();
		waitForInput();
		return thread();
	}

	void waitForInput() throws Exception {
		waitFor(() -> thread().isAlive() && field(thread(), "mode") == 0);
	}

	void touch(int x, int y) {
		long now = SystemClock.uptimeMillis();
		game.get().view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		game.get().view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps the centre of cell (col, row), as Piece.setPosition places it. */
	void tap(int col, int row) throws Exception {
		GameThread t = thread();
		touch(field(t, "boardX") + field(t, "cellWidth") + col * t.cellStep,
				field(t, "boardY") + 2 * t.cellHeight + 2 * t.cellHeight * row - t.cellHeight * col);
	}

	void tapUndo() throws Exception {
		GameThread t = thread();
		int half = field(t, "buttonSize") / 2;
		touch(field(t, "backX") + half, field(t, "backY") + half);
	}

	static int[] board(GameThread t) {
		int[] board = new int[76];
		for (int i = 0; i < 76; i++)
			board[i] = t.cells[i] == null ? -1 : t.cells[i].index;
		return board;
	}

	static int balls(GameThread t) {
		int balls = 0;
		for (int v : board(t))
			if (v != -1)
				balls++;
		return balls;
	}

	/** Four blues down column 0 and a fifth at (1, 4), next to the gap at (0, 4). */
	static int[] fourInAColumn() {
		int[] board = emptyBoard();
		for (int row = 0; row < 4; row++)
			board[cell(0, row)] = BLUE;
		board[cell(1, 4)] = BLUE;
		return board;
	}

	@Test
	public void lineOfFiveClearsAndScoresAndUndoRestoresItOnce() throws Exception {
		writeGameState(0, 0, fourInAColumn());
		GameThread t = startGame();
		tap(1, 4);
		assertEquals(2, t.cells[cell(1, 4)].state);
		tap(0, 4);
		waitFor(() -> t.score == 10 && field(t, "mode") == 0);
		// Cleared, and no new balls follow a move that clears a line.
		assertTrue(Arrays.equals(emptyBoard(), board(t)));
		tapUndo();
		waitForInput();
		assertEquals(0, t.score);
		assertTrue(Arrays.equals(fourInAColumn(), board(t)));
		// One level only: a second press changes nothing.
		tapUndo();
		assertTrue(Arrays.equals(fourInAColumn(), board(t)));
	}

	@Test
	public void rainbowMatchesBonusDoublesAndBombClearsNeighbours() throws Exception {
		int[] board = emptyBoard();
		board[cell(0, 0)] = BLUE;
		board[cell(0, 1)] = BLUE_X2;
		board[cell(0, 2)] = RAINBOW;
		board[cell(0, 3)] = BLUE_BOMB;
		board[cell(1, 3)] = GREEN;
		board[cell(1, 5)] = BLUE;
		writeGameState(0, 0, board);
		GameThread t = startGame();
		Piece bomb = t.cells[cell(0, 3)];
		tap(1, 5);
		tap(0, 4);
		// Line of five scores 10, doubled by the one x2 ball; the bomb also takes its green neighbour.
		waitFor(() -> t.score == 20 && field(t, "mode") == 0);
		assertTrue(Arrays.equals(emptyBoard(), board(t)));
		// The bomb's circle grows faster than a pixel in each of its 11 ticks.
		assertTrue(bomb.getRadius() - t.ballSizes[0] > 11);
	}

	@Test
	public void unreachableCellKeepsSelectionAndAMoveBringsThreeBalls() throws Exception {
		// (0, 0) is walled in by its three neighbours.
		int[] board = emptyBoard();
		board[cell(1, 0)] = GREEN;
		board[cell(1, 1)] = GREEN;
		board[cell(0, 1)] = YELLOW;
		board[cell(4, 5)] = BLUE;
		writeGameState(0, 0, board);
		GameThread t = startGame();
		tap(4, 5);
		tap(0, 0);
		Thread.sleep(300);
		assertNull(t.cells[cell(0, 0)]);
		assertEquals(2, t.cells[cell(4, 5)].state);
		tap(6, 7);
		waitFor(() -> t.cells[cell(6, 7)] != null && field(t, "mode") == 0);
		assertNull(t.cells[cell(4, 5)]);
		assertEquals(4 + 3, balls(t));
	}

	@Test
	public void leavingSavesAndComingBackRestoresBoardScoreAndUndo() throws Exception {
		// A new game, so that the generator word that masks the save is not 0.
		GameThread t = startGame();
		// A pause without leaving goes on with the same game, and its save spoils no later one.
		game.pause().resume();
		int[] first = board(t);
		int ball = 0;
		while (t.cells[ball] == null)
			ball++;
		// (4, 4) to (4, 7) lie inside the board: three balls cannot wall the first empty one in.
		int target = cell(4, 4);
		while (t.cells[target] != null)
			target++;
		final int to = target;
		tap(t.cells[ball].column, t.cells[ball].row);
		tap(to / 8, to % 8);
		waitFor(() -> t.cells[to] != null && field(t, "mode") == 0);
		int[] before = board(t);
		game.pause().stop().destroy();
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "game_state").exists());
		GameThread back = startGame();
		assertTrue(Arrays.equals(before, board(back)));
		assertEquals(t.score, back.score);
		tapUndo();
		waitForInput();
		assertTrue(Arrays.equals(first, board(back)));
	}

	@Test
	public void pauseBeforeTheGameHasLoadedSavesNothing() {
		game = Robolectric.buildActivity(GameActivity.class).setup().pause();
		assertFalse(new File(game.get().getFilesDir(), "game_state").exists());
	}

	@Test
	public void saveWithFailedScoreCheckShowsErrorAndStartsNewGame() throws Exception {
		writeGameState(30, 31, fourInAColumn());
		GameThread t = startGame();
		assertEquals("Error: Failed to load game state", ShadowToast.getTextOfLatestToast());
		assertEquals(0, t.score);
		assertEquals(3, balls(t));
		// The rejected game is not there to undo back into.
		tapUndo();
		waitForInput();
		assertEquals(3, balls(t));
	}

	@Test
	public void fullBoardEndsGameRecordsHighScoreAndOpensScores() throws Exception {
		// No two neighbours share a colour, so no line can form; (4, 5) is the one free cell.
		int[] board = new int[76];
		for (int col = 0; col < 9; col++)
			for (int row = col / 2; row <= col / 2 + 7 + col % 2; row++)
				board[cell(col, row)] = (col + 2 * row) % 7;
		board[cell(4, 5)] = -1;
		writeGameState(50, 50, board);
		GameThread t = startGame();
		tap(4, 4);
		tap(4, 5);
		waitFor(() -> game.get().isFinishing());
		Intent next = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(ScoresActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("-1", next.getStringExtra("com.ixlevio.hexlines.SCORE_MESSAGE"));
		assertEquals(50, ScoresActivity.readHighScore(game.get()));
		assertFalse(new File(game.get().getFilesDir(), "game_state").exists());
	}

	@Test
	public void launcherWithUnpaidBillingOpensGame() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanExtra("isnoads", true));
		assertTrue(main.isFinishing());
	}
}
