package com.ixlevio.hexlines;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class GameThread extends Thread {
	// State constants
	private final static int STATE_RUNNING = 0;
	private final static int STATE_PAUSE = 1;
	private final static int STATE_EXITING = -1;
	private final static int STATE_READY = -2;
	// Game mode constants
	private final static int MODE_NORMAL = 0;
	private final static int MODE_LOAD = 1;
	private final static int MODE_LOADING = 2;
	private final static int MODE_SELECTED = 3;
	private final static int MODE_MOVING = 4;
	private final static int MODE_ANIMATION = 5;
	private final static int MODE_ENDED = 6;
	private long lastTickTime = 0;
	// Size of content field
	private int viewWidth;
	private int viewHeight;
	// View orientation state
	private boolean portrait;
	// Cell and tile geometric properties
	private int boardX;
	private int boardY;
	private int cellWidth;
	int cellHeight;
	private int tileWidth;
	int tileHeight;
	int cellStep;
	private float invCellWidth;
	private float invCellHeight;
	private float invHalfCellHeight;
	private int boardWidth;
	private int boardHeight;
	// Ball size lookup table
	int[] ballSizes;
	int[] ballHalfSizes;
	// Offset for piece shadow
	private int shadowOffset;
	// Size of control buttons
	private int buttonSize;
	// Margin around UI elements
	private int margin;
	// Current game state
	private volatile int state = GameThread.STATE_READY;
	// Current game mode
	private int mode = MODE_LOAD;
	private Bitmap loadingBitmap;
	private int loadingX;
	private int loadingY;
	private Paint loadingPaint;
	// Hex tile texture
	private Bitmap hexBitmap;
	// Game data
	Piece[] cells;
	int[] animIndices;
	private Piece heldBall = null;
	private SoundPool soundPool = null;
	// Sound ids
	private int thumpSoundId;
	int popSoundId;
	int explosionSoundId;
	private int[] nextBalls;
	Bitmap[][] ballBitmaps;
	// Score metadata
	private Bitmap scoreIcon;
	private int scoreIconX;
	private int scoreIconY;
	int score = 0;
	private int freeCells = 76;
	// Line algorithm data
	private int lineCount;
	private int lineDirection;
	private int lineBonus;
	private int moveScore;
	// Pathfinding data
	TilePos[] pathCells;
	TilePos[] neighborCells;
	private List closedNodes;
	private List openNodes;
	// Animation data
	int[] selection;
	int animCount = 0;
	// Score metadata
	private int scoreTextX;
	private int scoreTextY;
	// Upcoming ball position data
	private int nextX0;
	private int nextX1;
	private int nextX2;
	private int nextY;
	// Back button textures
	private Bitmap backBitmap;
	private Bitmap backPressedBitmap;
	private Bitmap backDisabledBitmap;
	private int backX;
	private int backY;
	private boolean backPressed = false;
	// Undo buffer
	private WellRandom random;
	private int[] stateBuffer;
	private int[] savedState;
	private boolean canUndo = false;
	// Settings button textures
	private Bitmap settingsBitmap;
	private Bitmap settingsPressedBitmap;
	private int settingsX;
	private int settingsY;
	private boolean settingsPressed = false;
	// Touch data
	private int touchX;
	private int touchY;
	// Floating score display data
	private StringBuilder scoreText = new StringBuilder("");
	private StringBuilder popupText = new StringBuilder("");
	private Paint scorePaint = new Paint();
	private Paint popupPaint = new Paint();
	private int popupX = -1;
	private int popupY = -1;
	// Ball drawing data
	private Paint ballPaint = new Paint();
	private final static int CT_X2 = 7;
	private final static int CT_BOMB = 14;
	// Audio state
	private boolean soundEnabled = false;
	// Animation speed
	int movementSpeed = 0;
	// Colorblind mode
	private boolean colorblindMode = false;
	private SurfaceHolder holder;
	Context context;
	final HexView view;

	public GameThread(HexView hexGameView, SurfaceHolder h, Context ctx) {
		view = hexGameView;
		holder = h;
		context = ctx;
	}

	// Shut down thread and free system resources
	final void release() {
		synchronized (holder) {
			// Free sound resources
			if (soundPool != null) {
				// Setting STATE_EXITING ends the run loop after its current frame.
				soundPool.release();
				soundPool = null;
				soundEnabled = false;
			}
			// Set appropriate state
			state = GameThread.STATE_EXITING;
		}
	}

	// Draw loading progress bar
	private void drawLoadingBar(int width) {
		Canvas canvas = null;
		// The loading bar is drawn only while the state is STATE_RUNNING.
		if (state == GameThread.STATE_RUNNING)
			synchronized (holder) {
				try {
					canvas = holder.lockCanvas(null);
					synchronized (holder) {
						// Draw loading bar
						canvas.drawARGB(255, 0, 0, 0);
						canvas.drawBitmap(loadingBitmap, loadingX, loadingY, null);
						canvas.drawLine(loadingX, loadingY+60, loadingX+width,
								loadingY+60, loadingPaint);
					}
				} finally {
					// Don't leave the Surface in an inconsistent state
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
	}

	/*
	 * Stores view dimensions and orientation and prepares the loading bar.
	 */

	void setViewSize(int w, int h) {
		// Test for orientation [portrait/landscape]
		portrait = false;
		if (view.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_PORTRAIT)
			portrait = true;
		viewWidth = w;
		viewHeight = h;
		// Load loading progress bitmap
		Resources res = context.getResources();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		loadingBitmap = BitmapFactory.decodeResource(res, R.drawable.loading,
				options);
		loadingBitmap.setDensity(Bitmap.DENSITY_NONE);
		// This centres a 200-pixel bar, matching the largest width passed to drawLoadingBar.
		loadingX = viewWidth / 2 - 100;
		loadingY = viewHeight / 2 - 25;
		loadingPaint = new Paint();
		loadingPaint.setStrokeWidth(2);
		loadingPaint.setColor(Color.WHITE);
		// Initialize animation data
		mode = GameThread.MODE_LOAD;
		// selection has 10 slots, and their meaning depends on the mode. setViewSize must run
		// before the thread starts, because initialize uses selection, loadingBitmap and the view
		// size.
		selection = new int[10];
		Arrays.fill(selection, 0);
	}

	// Resume the game loop, or save the game and pause it
	void setRunning(boolean running) {
		synchronized (holder) {
			if (running)
				state = GameThread.STATE_RUNNING;
			else {
				// The game is saved before the state changes, so a paused game can be restored.
				saveGame();
				state = GameThread.STATE_PAUSE;
			}
		}
	}

	// Traverse the line in any of the directions to count
	// the number of similarly-colored balls in succession:
	private void findBestLine(int x, int y, int index, int bonus) {
		// A line needs at least 5 balls. Its score is bonusFor(length), multiplied by 2 × (bonus
		// balls) when there are any. For example, 6 balls with one bonus ball score 14 × 2 = 28. A
		// direction replaces an earlier one only with a strictly higher score, so ties favour
		// vertical, then horizontal, then diagonal. lineDirection stays 0 when no direction
		// reaches 5.
		int bestBonus = 0;
		// Up/down
		lineDirection = 0;
		moveScore = 0;
		// Each countSameColor call overwrites lineCount and lineBonus, so both must be read before
		// the next call.
		countSameColor(x, y-1, 0, -1, index);
		int vLen = 1 + lineCount;
		int vBon = bonus + lineBonus;
		countSameColor(x, y+1, 0, 1, index);
		vLen += lineCount;
		vBon += lineBonus;
		if (vLen >= 5) {
			int vScr = bonusFor(vLen);
			if (vBon != 0)
				vScr *= vBon * 2;
			lineDirection = 1;
			moveScore = vScr;
			bestBonus = vBon;
		}
		// Left/right
		countSameColor(x-1, y, -1, 0, index);
		vLen = 1 + lineCount;
		vBon = bonus + lineBonus;
		countSameColor(x+1, y, 1, 0, index);
		vLen += lineCount;
		vBon += lineBonus;
		if (vLen >= 5) {
			int vScr = bonusFor(vLen);
			if (vBon != 0)
				vScr *= vBon * 2;
			if (vScr > moveScore) {
				lineDirection = 2;
				moveScore = vScr;
				bestBonus = vBon;
			}
		}
		// Diagonal
		countSameColor(x-1, y-1, -1, -1, index);
		vLen = 1 + lineCount;
		vBon = bonus + lineBonus;
		countSameColor(x+1, y+1, 1, 1, index);
		vLen += lineCount;
		vBon += lineBonus;
		if (vLen >= 5) {
			int vScr = bonusFor(vLen);
			if (vBon != 0)
				vScr *= vBon * 2;
			if (vScr > moveScore) {
				lineDirection = 3;
				moveScore = vScr;
				bestBonus = vBon;
			}
		}
		// Bonus count of the best line
		lineBonus = bestBonus;
	}

	// Traverse the board using the specified vector until an empty or busy cell or a
	// different color is encountered, incrementing the serial ball counter each time a
	// matching ball is found:
	private void countSameColor(int x, int y, int incX, int incY, int index) {
		// Only pieces whose state is 0 count. Selected, moving or collapsing pieces end the run.
		lineCount = 0;
		lineBonus = 0;
		while (isOnBoard(x, y)) {
			// Because of the column ranges in isOnBoard, x * 8 + y numbers the playable cells
			// 0..75 with no gaps. Column 1 ends at 1*8+8 = 16 and column 2 starts at 2*8+1 = 17;
			// column 8 ends at 8*8+11 = 75.
			int i = x * 8 + y;
			if ((cells[i] == null) || (cells[i].state != 0)) break;
			// Strip bonus and bomb offsets from the ball type; only bonus balls count
			int cIndex = cells[i].index;
			int cBonus = 0;
			// Type ranges: 0..6 are plain colours, 7..13 are colours plus CT_X2 (these count
			// as bonus), 14..20 are colours plus CT_BOMB, and 21 is the rainbow.
			if (cIndex >= GameThread.CT_BOMB) {
				cIndex -= GameThread.CT_BOMB;
			} else if (cIndex >= GameThread.CT_X2) {
				cIndex -= GameThread.CT_X2;
				cBonus++;
			}
			// A rainbow ball reduces to 7 and matches any color
			if ((cIndex == 7) || (cIndex == index)) {
				lineCount++;
				lineBonus += cBonus;
				// Traverse to the next adjacent cell
				x += incX;
				y += incY;
			} else
				break;
		}
	}

	// Build all scaled sizes of a ball bitmap for a given index
	private void setBallBitmap(int index, Bitmap bitmap) {
		ballBitmaps[index][0] = Bitmap.createScaledBitmap(bitmap,
				ballSizes[0], ballSizes[0], true);
		ballBitmaps[index][0].setDensity(Bitmap.DENSITY_NONE);
		for (int i = 1; i < 8; i++) {
			ballBitmaps[index][i] = Bitmap.createScaledBitmap(ballBitmaps[index][0],
					ballSizes[i], ballSizes[i], true);
			ballBitmaps[index][i].setDensity(Bitmap.DENSITY_NONE);
		}
	}

	/*
	 * Draws the view in its current state, given a canvas to draw on.
	 */

	private void drawFrame(Canvas c) {
		// Clear screen
		c.drawARGB(255, 0, 0, 0);
		// Draw board tiles
		int x = boardX;
		int y = boardY + cellHeight;
		int columnLength = 8;
		int cellInColumn = 0;
		int column = 0;
		// The tiles are drawn column by column in index order. The column length alternates 8 and
		// 9. Odd columns start half a tile (cellHeight) higher, and even columns start back down.
		for (int i = 0; i < 76; i++) {
			// Draw tile
			c.drawBitmap(hexBitmap, x, y + cellInColumn * tileHeight, null);
			// Draw piece with shadow offset if present
			if (cells[i] != null) {
				int fVal = cells[i].getFrameValue();
				// When getFrameValue() is 0, nothing is drawn for that cell.
				if (fVal != 0)
					c.drawBitmap(cells[i].getImage(),
							x + cellWidth - fVal - shadowOffset,
							y + cellInColumn * tileHeight + cellHeight - fVal
									- shadowOffset, null);
			}
			// Move on to the next column
			cellInColumn++;
			if (cellInColumn == columnLength) {
				column++;
				cellInColumn = 0;
				x += cellStep;
				if (column % 2 == 0) {
					y += cellHeight;
					columnLength--;
				} else {
					y -= cellHeight;
					columnLength++;
				}
			}
		}
		// Draw score icon and text
		c.drawBitmap(scoreIcon, scoreIconX, scoreIconY, null);
		c.drawText(scoreText.toString(), scoreTextX, scoreTextY, scorePaint);
		// Draw back button
		if (backPressed)
			c.drawBitmap(backPressedBitmap, backX, backY, null);
		else if (canUndo)
			c.drawBitmap(backBitmap, backX, backY, null);
		else
			c.drawBitmap(backDisabledBitmap, backX, backY, null);
		// Draw settings button
		if (settingsPressed)
			c.drawBitmap(settingsPressedBitmap, settingsX, settingsY, null);
		else
			c.drawBitmap(settingsBitmap, settingsX, settingsY, null);
		// Draw next pieces
		c.drawBitmap(ballBitmaps[nextBalls[0]][6], nextX0, nextY, null);
		c.drawBitmap(ballBitmaps[nextBalls[1]][6], nextX1, nextY, null);
		c.drawBitmap(ballBitmaps[nextBalls[2]][6], nextX2, nextY, null);
		// Draw the piece moving along its path
		int fVal, radius;
		switch (mode) {
			case GameThread.MODE_MOVING:
				fVal = heldBall.getFrameValue();
				// Piece offsets are relative to the centre of cell (0,0), which is at (boardX +
				// cellWidth, boardY + 2 * cellHeight).
				c.drawBitmap(heldBall.getImage(), boardX + cellWidth
						+ heldBall.offsetX - fVal - shadowOffset,
						boardY + cellHeight * 2 + heldBall.offsetY
								- fVal - shadowOffset, null);
				break;
			// Draw collapsing pieces
			case GameThread.MODE_ANIMATION:
				radius = 0;
				for (int i = 0; i < animCount; i++) {
					int index = animIndices[i];
					if (index != -1) {
						// A non-zero getRadius() value is used as the circle radius in place of the
						// bitmap.
						radius = cells[index].getRadius();
						if (radius != 0) {
							// Draw the piece as a circle
							ballPaint.setAlpha(cells[index].getAlpha());
							if (cells[index].isBomb())
								ballPaint.setStyle(Paint.Style.FILL);
							else
								ballPaint.setStyle(Paint.Style.STROKE);
							c.drawCircle(boardX + cellWidth
									+ cells[index].baseX, boardY + cellHeight
									* 2 + cells[index].baseY, radius, ballPaint);
						} else {
							// Plot normal pieces
							Bitmap b = cells[index].getFlashImage();
							if (b != null) {
								ballPaint.setAlpha(cells[index].getAlpha());
								fVal = cells[index].getFrameValue();
								c.drawBitmap(b, boardX + cellWidth
										+ cells[index].baseX - fVal - shadowOffset,
										boardY + cellHeight * 2
												+ cells[index].baseY - fVal
												- shadowOffset, ballPaint);
							}
						}
					}
				}
				// Display score during collapses
				if (popupX != -1)
					c.drawText(popupText.toString(), boardX + cellWidth
							+ popupX, boardY + cellHeight * 2 + popupY,
							popupPaint);
		}
	}

	/*
	 * Handles user touches in the game area.
	 */

	boolean onTouch(MotionEvent e) {
		boolean result = false;
		// Only handle touches while waiting for input
		if ((mode == GameThread.MODE_NORMAL)
				|| (mode == GameThread.MODE_SELECTED)) {
			// holder is the lock shared with the draw loop. Touch changes to the board and mode
			// never interleave with a frame.
			synchronized (holder) {
				int i, u, v, w, scrX, scrY;
				switch (e.getAction()) {
					// On both touch down and drag events, store touch position
					// and check for back/settings button condition
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						touchX = (int) e.getX();
						touchY = (int) e.getY();
						// Check for back button
						if (canUndo)
							if ((touchX > backX)
									&& (touchX < backX + buttonSize)
									&& (touchY > backY)
									&& (touchY < backY + buttonSize))
								backPressed = true;
							else
								backPressed = false;
						// Check for settings button
						if ((touchX > settingsX)
								&& (touchX < settingsX + buttonSize)
								&& (touchY > settingsY)
								&& (touchY < settingsY + buttonSize))
							settingsPressed = true;
						else
							settingsPressed = false;
						result = true;
						break;
					// Once the user lifts their finger, undo or open the settings if
					// a button was pressed. Otherwise, perform the necessary actions
					// on the game board if a touch inside it occurred.
					case (MotionEvent.ACTION_UP):
						// Back button action
						if (backPressed) {
							// Restore previous state
							restoreState(true);
							backPressed = false;
						// Settings button action
						} else if (settingsPressed) {
							// Launch settings activity
							Intent intent;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								intent = new Intent(context, SettingsActivity.class);
							else
								intent = new Intent(context, SettingsActivityOld.class);
							// context must be a GameActivity. The class casts it in several
							// places.
							intent.putExtra("isnoads", ((GameActivity)context).noAds);
							context.startActivity(intent);
							settingsPressed = false;
						// Game board action
						} else {
							touchX = (int) e.getX();
							touchY = (int) e.getY();
							if ((touchX > boardX)
									&& (touchX < boardX + boardWidth)
									&& (touchY > boardY)
									&& (touchY < boardY + boardHeight)) {
								// Worked example: a touch at the centre of cell (0,0), which is
								// cellWidth right of boardX and 2*cellHeight below boardY, gives
								// scrX = 1.5*cellWidth and scrY = 3*cellHeight.
								scrX = touchX - boardX - cellWidth + cellStep;
								scrY = touchY - boardY + cellHeight;
								// Translate from screen coordinates to hex coordinates
								u = (int) Math.floor(invCellWidth * scrX
										- invHalfCellHeight * scrY);
								v = (int) Math.floor(invCellWidth * scrX
										+ invHalfCellHeight * scrY);
								w = (int) Math.floor(invCellHeight
										* scrY);
								// Continuing the example: u = 0, v = 3 and w = 3 give mX =
								// floor(5/3) - 1 = 0 and mY = floor(8/3) - 2 = 0.
								int mX = (int) Math.floor((u + v + 2) / 3.0f) - 1;
								int mY = (int) Math.floor((v + w + 2) / 3.0f) - 2;
								// Select the piece if the touched cell holds one
								if (isOnBoard(mX, mY)) {
									i = mX * 8 + mY;
									if (cells[i] != null) {
										// Picking a different ball returns the previously selected
										// one to state 0.
										if (mode == GameThread.MODE_SELECTED)
											cells[selection[0]]
													.setState(0);
										mode = GameThread.MODE_SELECTED;
										selection[0] = i;
										selection[1] = 0;
										selection[2] = mX;
										selection[3] = mY;
										cells[i].setState(2);
										playSound(thumpSoundId);
									} else if (mode == GameThread.MODE_SELECTED) {
										// Attempt to move selected piece
										// to the empty cell
										int endIndex = findPath(selection[2],
												selection[3], mX, mY);
										// endIndex is greater than 0 only when a path exists. A
										// tap on an unreachable empty cell leaves the selection as
										// it is.
										if (endIndex > 0) {
											i = selection[2] * 8 + selection[3];
											mode = GameThread.MODE_MOVING;
											heldBall = cells[i];
											cells[i] = null;
											// selection[0] changes meaning here, from the picked
											// cell index to the path length. selection[1] is reset
											// as the tick counter.
											selection[0] = endIndex;
											selection[1] = 0;
											heldBall.setState(3);
										}
									}
								}
							}
						}
						result = true;
						break;
				}
			}
		}
		return result;
	}

	// Spawn a ball of the given type in a random free cell.
	// Returns its cell index, or -1 if the board is full
	private int spawnBall(int type) {
		// Check for available cells on the board
		int finCell = -1;
		if (freeCells > 0) {
			// Pick a random free cell
			int freeIndex = random.nextInt(freeCells);
			int mU = 0;
			int mV = 0;
			int firstRow = 0;
			int lastRow = 7;
			// The walk keeps (mU, mV) in step with i, in the same order as the x * 8 + y index.
			// The break comes before the advance, so after the loop mU and mV are the chosen
			// cell's coordinates.
			for (int i = 0; i < 76; i++) {
				if (cells[i] == null) {
					finCell++;
					// Check if this is the cell we need
					if (finCell == freeIndex) {
						finCell = i;
						break;
					}
				}
				// Advance to the next cell, wrapping to the next column
				mV++;
				if (mV > lastRow) {
					mU++;
					if (mU % 2 == 0) {
						firstRow++;
						lastRow = firstRow + 7;
					} else
						lastRow = firstRow + 8;
					mV = firstRow;
				}
			}
			// Place the ball at the cell
			cells[finCell] = new Piece(this, type, mU, mV);
			freeCells--;
			return finCell;
		} else
			return finCell;
	}

	// Check for lines at a given point. If a line is found, mark it
	// for removal and collapse it.
	private boolean clearLinesAt(int u, int v) {
		boolean result = false;
		int i = u * 8 + v;
		// Strip bonus and bomb offsets from the ball type; only bonus balls count
		int cIndex = cells[i].index;
		int cBonus = 0;
		if (cIndex >= GameThread.CT_BOMB) {
			cIndex -= GameThread.CT_BOMB;
		} else if (cIndex >= GameThread.CT_X2) {
			cIndex -= GameThread.CT_X2;
			cBonus++;
		}
		if (cIndex == 7) {
			// Rainbow ball: loop through all colors
			int bestIndex = -1;
			int direction, lineScore, bonus;
			int bestScore = 0;
			int bestDirection = 0;
			int bestBonus = 0;
			// All seven colours are tried. Strict > keeps the lowest colour index on a tie.
			for (int j = 0; j < 7; j++) {
				findBestLine(u, v, j, cBonus);
				direction = lineDirection;
				lineScore = moveScore;
				bonus = lineBonus;
				if (direction != 0)
					if (lineScore > bestScore) {
						bestScore = lineScore;
						bestDirection = direction;
						bestBonus = bonus;
						bestIndex = j;
					}
			}
			if (bestIndex != -1) {
				result = true;
				// Save best score
				lineDirection = bestDirection;
				moveScore = bestScore;
				lineBonus = bestBonus;
				cIndex = bestIndex;
			}
		} else {
			// Test for lines through this ball in all directions
			// using the same color
			findBestLine(u, v, cIndex, cBonus);
			if (lineDirection != 0)
				result = true;
		}
		if (result) {
			// Initialize collapse animation
			animCount = 0;
			// The ball at (u, v) takes step 0, and markLine continues outward from step 1.
			// markLine walks the same cells countSameColor counted, because the board has not
			// changed in between.
			cells[i].startCollapse(0, cIndex);
			// Mark the rest of the line for collapse:
			// Up/down
			if (lineDirection == 1) {
				markLine(u, v - 1, 0, -1, cIndex);
				markLine(u, v + 1, 0, 1, cIndex);
			}
			// Left/Right
			else if (lineDirection == 2) {
				markLine(u - 1, v, -1, 0, cIndex);
				markLine(u + 1, v, 1, 0, cIndex);
			} else {
				// Diagonal
				markLine(u - 1, v - 1, -1, -1, cIndex);
				markLine(u + 1, v + 1, 1, 1, cIndex);
			}
		}
		return result;
	}

	// Calculate hex distance between two points
	private int hexDistance(int ax, int ay, int bx, int by) {
		// This is the exact step count on an empty board when using the six moves in
		// fillNeighbors. For example, (0,0) to (2,1) gives (2 + 1 + 1) / 2 = 2, via (1,1).
		return (Math.abs(ax - bx) + Math.abs(ay - by) + Math.abs(ay - ax
				- by + bx)) / 2;
	}

	// Traverse a board line, marking pieces with the same color
	// adjacent to the originating piece for removal
	private void markLine(int x, int y, int incX, int incY, int index) {
		// step is the distance from the line's centre ball: 1 for the neighbour, 2 for the next,
		// and so on.
		int step = 1;
		while (isOnBoard(x, y)) {
			int i = x * 8 + y;
			if ((cells[i] == null) || (cells[i].state != 0)) break;
			// Check for color difference
			int cIndex = cells[i].index;
			if (cIndex >= GameThread.CT_BOMB)
				cIndex -= GameThread.CT_BOMB;
			else if (cIndex >= GameThread.CT_X2)
				cIndex -= GameThread.CT_X2;
			if ((cIndex == 7) || (cIndex == index)) {
				// Mark the ball at the specified board location and traverse
				// the board in the same way until we hit a piece
				// with a different color:
				cells[i].startCollapse(step, index);
				x += incX;
				y += incY;
				step++;
			} else
				break;
		}
	}

	// Restore previous state
	private void restoreState(boolean doLoad) {
		int i;
		// Load from state buffer if necessary
		if (doLoad) {
			// There is only one level of undo. Clearing savedState[0] and canUndo means a second
			// undo waits until saveState runs again.
			for (i = 0; i < 115; i++)
				stateBuffer[i] = savedState[i];
			savedState[0] = 0;
			canUndo = false;
		}
		// Restore random generator state
		random.restoreState(stateBuffer);
		// Restore score
		score = stateBuffer[35];
		scoreText.setLength(0);
		scoreText.append(score);
		// Restore the board
		int mU = 0;
		int mV = 0;
		int firstRow = 0;
		int lastRow = 7;
		freeCells = 76;
		// This uses the same column walk as spawnBall, so each rebuilt Piece gets the (mU, mV)
		// that matches its index.
		for (i = 0; i < 76; i++) {
			// Load the ball to place in the tile
			int type = stateBuffer[36 + i];
			// Clear cell if index is negative
			if (type == -1)
				cells[i] = null;
			else {
				freeCells--;
				if (cells[i] != null)
					cells[i].reset(type);
				else {
					cells[i] = new Piece(this, type, mU, mV);
					cells[i].reset(type);
				}
			}
			// Move to the next cell, wrapping to the next column
			mV++;
			if (mV > lastRow) {
				mU++;
				if (mU % 2 == 0) {
					firstRow++;
					lastRow = firstRow + 7;
				} else
					lastRow = firstRow + 8;
				mV = firstRow;
			}
		}
		// Update upcoming pieces
		for (i = 0; i < 3; i++)
			nextBalls[i] = stateBuffer[112 + i];
		// Reset mode to MODE_NORMAL
		mode = GameThread.MODE_NORMAL;
	}

	final boolean isPaused() {
		return (state == GameThread.STATE_PAUSE);
	}

	// Get bonus score for a line of given length
	private int bonusFor(int lineLength) {
		int result = 0;
		switch (lineLength) {
			// Lengths outside 5..9 score 0. No straight line on this board spans more than 9
			// cells, because there are 9 columns and the longest column has 9 cells.
			case 5:
				result = 10;
				break;
			case 6:
				result = 14;
				break;
			case 7:
				result = 22;
				break;
			case 8:
				result = 34;
				break;
			case 9:
				result = 54;
				break;
		}
		return result;
	}

	// Find a path between two cells, return number of nodes traversed containing path info
	private int findPath(int startX, int startY, int endX, int endY) {
		// Clear node lists
		closedNodes.clear();
		// This is an A* search. On a Link, column and row hold the cell, steps holds the step
		// count from the start, value holds steps plus hexDistance to the end, and previous points
		// to the node it was reached from. The result is the path length. pathCells[0] is the
		// destination and pathCells[result] is the start. 0 means unreachable.
		openNodes.clear();
		// Create first node and add it to the open list
		Link startNode = new Link(this, startX, startY, 0,
				hexDistance(startX, startY, endX, endY), null);
		openNodes.add(startNode);
		int bestPos;
		Link holdNode;
		Link bestNode = startNode;
		while (!openNodes.isEmpty()) {
			bestPos = 0;
			// Search for a node in open list with the least total route value
			bestNode = (Link) openNodes.get(0);
			// With <=, the last of several equally valued nodes wins.
			for (int n = 1; n < openNodes.size(); n++) {
				holdNode = (Link) openNodes.get(n);
				// Prefer the later node if values are equal
				if (holdNode.value <= bestNode.value) {
					bestNode = holdNode;
					bestPos = n;
				}
			}
			// Destination found: return result
			if ((bestNode.column == endX) && (bestNode.row == endY)) {
				// Copy path information to node structure array
				int i = 0;
				// Following previous back to the start fills pathCells from the destination
				// backwards.
				// Moving to a neighbouring cell returns 1.
				while (bestNode.previous != null) {
					pathCells[i].col = bestNode.column;
					pathCells[i++].row = bestNode.row;
					bestNode = bestNode.previous;
				}
				// A path visits each cell at most once, so i stays below the 76 slots of
				// pathCells.
				pathCells[i].col = startX;
				pathCells[i].row = startY;
				return i;
			}
			// Not found: move node from open to closed list
			closedNodes.add(bestNode);
			openNodes.remove(bestPos);
			// Expand valid neighboring nodes from expanded node into open list
			// If node already has a root and the cost value has been improved,
			// reassign root to expanded node
			fillNeighbors(bestNode.column, bestNode.row);
			for (int v = 0; v < 6; v++) {
				int x = neighborCells[v].col;
				int y = neighborCells[v].row;
				if (isOnBoard(x, y)) {
					// Check if node is already on the closed list
					// If found, skip it
					boolean closed = false;
					for (int w = 0; w < closedNodes.size(); w++) {
						if ((((Link) closedNodes.get(w)).column == x)
								&& (((Link) closedNodes.get(w)).row == y)) {
							closed = true;
							break;
						}
					}
					// Occupied cells go on the closed list with zero values so that later
					// expansions skip them quickly.
					if (!closed) {
						// An occupied cell is closed
						if (cells[x * 8 + y] != null)
							closedNodes.add(new Link(this, x, y, 0, 0, null));
						else {
							// Set up values to check for in open list
							int minValue = bestNode.steps + 1;
							// Test if node is already on the open list
							boolean open = false;
							// minValue is one step more than the expanded node. An open node with
							// a higher step count is replaced by this cheaper route.
							for (int w = 0; w < openNodes.size(); w++) {
								if ((((Link) openNodes.get(w)).column == x)
										&& (((Link) openNodes.get(w)).row == y)) {
									open = true;
									// If the new path is cheaper, drop the
									// old node so it gets added again
									if (minValue < ((Link) openNodes.get(w)).steps) {
										// Remove neighbor from the open list
										open = false;
										openNodes.remove(w);
									}
									break;
								}
							}
							// Link this node to a previous node if it does not exist
							if (!open)
								openNodes.add(new Link(this, x, y, minValue, minValue
										+ hexDistance(x, y, endX, endY), bestNode));
						}
					}
				}
			}
		}
		// Return failure (destination unreachable)
		return 0;
	}

	// Create necessary structures and prepare for drawing
	private void initialize() {
		drawLoadingBar(0);
		// Load preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		soundEnabled = prefs.getBoolean("pref_sounds", true);
		movementSpeed = Integer.parseInt(prefs.getString("pref_movement", "1"));
		colorblindMode = prefs.getBoolean("pref_colorblind", false);
		// Load sound resources
		if (soundEnabled) {
			((GameActivity)context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			thumpSoundId = soundPool.load(context, R.raw.sound_thump, 1);
			popSoundId = soundPool.load(context, R.raw.sound_pop, 1);
			explosionSoundId = soundPool.load(context, R.raw.sound_explosion, 1);
		}
		// Create undo buffer
		stateBuffer = new int[115];
		savedState = new int[115];
		Arrays.fill(stateBuffer, 0);
		Arrays.fill(savedState, 0);
		// Compute board geometry
		if (portrait) {
			// Portrait mode
			cellWidth = viewWidth / 14;
			cellHeight = (int) (cellWidth * Math.sin(Math.toRadians(60)));
		} else {
			// Landscape mode
			cellHeight = viewHeight / 18;
			cellWidth = (int) (cellHeight / Math.sin(Math.toRadians(60)));
		}
		// Example for a portrait width of 1080: cellWidth 77, cellHeight 66, tile 154×132,
		// cellStep 115.
		tileWidth = cellWidth * 2;
		tileHeight = cellHeight * 2;
		cellStep = cellWidth * 3 / 2;
		invCellWidth = 1.0f / cellWidth;
		invCellHeight = 1.0f / cellHeight;
		invHalfCellHeight = 1.0f / (cellHeight * 2);
		// Nine columns at cellStep spacing plus one tile width give 8 × 1.5 + 2 = 14 cell widths.
		// Nine cells of tileHeight give 18 cell heights. So 14 and 18 are the divisors used above.
		boardWidth = cellWidth * 14;
		boardHeight = cellHeight * 18;
		// Populate ball size list
		ballSizes = new int[8];
		ballHalfSizes = new int[8];
		// Sizes shrink from index 0 to 7. With cellWidth 77 they are 115, 108, 102, 96, 77, 58, 39
		// and 20.
		ballSizes[3] = (int) (cellWidth * 1.25);
		ballSizes[0] = cellStep;
		int size2 = (ballSizes[0] - ballSizes[3]) / 3;
		ballSizes[1] = ballSizes[3] + size2 * 2;
		ballSizes[2] = ballSizes[3] + size2;
		int size3 = ballSizes[3] / 5;
		ballSizes[4] = ballSizes[3] - size3;
		ballSizes[5] = ballSizes[3] - size3 * 2;
		ballSizes[6] = ballSizes[3] - size3 * 3;
		ballSizes[7] = ballSizes[3] - size3 * 4;
		// Generate halved ball size list
		for (int i = 0; i < 8; i++)
			ballHalfSizes[i] = ballSizes[i] / 2;
		// Compute offset for piece shadow
		shadowOffset = tileWidth / 50;
		// Compute control button size
		buttonSize = cellStep;
		// buttonSize is capped at 200 pixels.
		if (buttonSize > 200)
			buttonSize = 200;
		// Margin around UI elements
		margin = 20;
		// Compute UI element coordinates
		if (portrait) {
			boardX = 0;
			boardY = (viewHeight - boardHeight) / 2;
			// Keep the board below the control buttons
			if (boardY < margin * 2 + buttonSize)
				boardY = margin * 2 + buttonSize;
		} else {
			boardX = (viewWidth - boardWidth) / 2;
			boardY = 0;
		}
		// Score icon and text
		scoreIconX = margin;
		scoreIconY = margin;
		scoreTextX = margin;
		scoreTextY = margin + buttonSize;
		// Settings button
		settingsX = viewWidth - margin - buttonSize;
		settingsY = margin;
		// Back button
		backX = settingsX - buttonSize - margin;
		backY = margin;
		// Upcoming pieces
		int nextSize = ballSizes[6];
		if (portrait) {
			// Center horizontally
			nextX1 = viewWidth / 2 - nextSize / 2;
			// The preview balls are spaced half a ball apart.
			nextX0 = nextX1 - nextSize - nextSize / 2;
			nextX2 = nextX1 + nextSize + nextSize / 2;
			nextY = margin;
		} else {
			// Align with score and settings
			nextX0 = margin;
			nextX1 = nextX0 + nextSize + nextSize / 2;
			nextX2 = nextX1 + nextSize + nextSize / 2;
			nextY = scoreTextY + margin;
		}
		// Load assets
		drawLoadingBar(30);
		Resources res = context.getResources();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		backBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res,
				R.drawable.btn_game_back_default, options), buttonSize,
				buttonSize, true);
		backBitmap.setDensity(Bitmap.DENSITY_NONE);
		backPressedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				res, R.drawable.btn_game_back_pressed, options), buttonSize,
				buttonSize, true);
		backPressedBitmap.setDensity(Bitmap.DENSITY_NONE);
		backDisabledBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				res, R.drawable.btn_game_back_disabled, options), buttonSize,
				buttonSize, true);
		backDisabledBitmap.setDensity(Bitmap.DENSITY_NONE);
		settingsBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res,
				R.drawable.btn_game_settings_default, options), buttonSize,
				buttonSize, true);
		settingsBitmap.setDensity(Bitmap.DENSITY_NONE);
		settingsPressedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				res, R.drawable.btn_game_settings_pressed, options),
				buttonSize, buttonSize, true);
		settingsPressedBitmap.setDensity(Bitmap.DENSITY_NONE);
		scoreIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res,
				R.drawable.score, options), buttonSize, buttonSize, true);
		scoreIcon.setDensity(Bitmap.DENSITY_NONE);
		hexBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res,
				R.drawable.hex, options), tileWidth, tileHeight, true);
		hexBitmap.setDensity(Bitmap.DENSITY_NONE);
		drawLoadingBar(60);
		// Load ball textures in all sizes
		ballBitmaps = new Bitmap[22][8];
		// Row layout: 0..6 colours, 7..13 colours with the ball_x2 overlay, 14..20 from the bomb
		// drawables, and 21 the rainbow. Each row has the 8 sizes from ballSizes.
		if (colorblindMode) {
			setBallBitmap(0, BitmapFactory.decodeResource(res,
					R.drawable.ball_red_cb, options));
			setBallBitmap(1, BitmapFactory.decodeResource(res,
					R.drawable.ball_green_cb, options));
			setBallBitmap(2, BitmapFactory.decodeResource(res,
					R.drawable.ball_blue, options));
			setBallBitmap(3, BitmapFactory.decodeResource(res,
					R.drawable.ball_yellow_cb, options));
			setBallBitmap(4, BitmapFactory.decodeResource(res,
					R.drawable.ball_lightblue_cb, options));
			setBallBitmap(5, BitmapFactory.decodeResource(res,
					R.drawable.ball_purple_cb, options));
			setBallBitmap(6, BitmapFactory.decodeResource(res,
					R.drawable.ball_brown_cb, options));
		} else {
			setBallBitmap(0, BitmapFactory.decodeResource(res,
					R.drawable.ball_red, options));
			setBallBitmap(1, BitmapFactory.decodeResource(res,
					R.drawable.ball_green, options));
			setBallBitmap(2, BitmapFactory.decodeResource(res,
					R.drawable.ball_blue, options));
			setBallBitmap(3, BitmapFactory.decodeResource(res,
					R.drawable.ball_yellow, options));
			setBallBitmap(4, BitmapFactory.decodeResource(res,
					R.drawable.ball_lightblue, options));
			setBallBitmap(5, BitmapFactory.decodeResource(res,
					R.drawable.ball_purple, options));
			setBallBitmap(6, BitmapFactory.decodeResource(res,
					R.drawable.ball_brown, options));
		}
		drawLoadingBar(90);
		// Create combined form of ball_x2 along with each of
		// ball textures
		int j;
		Canvas c = new Canvas();
		Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				res, R.drawable.ball_x2, options), ballSizes[0],
				ballSizes[0], true);
		b.setDensity(Bitmap.DENSITY_NONE);
		// The overlay is drawn once at full size, and the smaller sizes are scaled down from that
		// composite.
		for (int i = GameThread.CT_X2; i < GameThread.CT_BOMB; i++) {
			j = i - GameThread.CT_X2;
			ballBitmaps[i][0] = Bitmap.createBitmap(ballBitmaps[j][0]);
			ballBitmaps[i][0].setDensity(Bitmap.DENSITY_NONE);
			c.setBitmap(ballBitmaps[i][0]);
			c.drawBitmap(b, 0, 0, null);
			// Fill in remaining sizes
			for (j = 1; j < 8; j++) {
				ballBitmaps[i][j] = Bitmap.createScaledBitmap(ballBitmaps[i][0],
						ballSizes[j], ballSizes[j], true);
				ballBitmaps[i][j].setDensity(Bitmap.DENSITY_NONE);
			}
		}
		drawLoadingBar(120);
		// Load bomb ball textures
		if (colorblindMode) {
			setBallBitmap(14, BitmapFactory.decodeResource(res,
					R.drawable.ball_red_bomb_cb, options));
			setBallBitmap(15, BitmapFactory.decodeResource(res,
					R.drawable.ball_green_bomb_cb, options));
			setBallBitmap(16, BitmapFactory.decodeResource(res,
					R.drawable.ball_blue_bomb, options));
			setBallBitmap(17, BitmapFactory.decodeResource(res,
					R.drawable.ball_yellow_bomb_cb, options));
			setBallBitmap(18, BitmapFactory.decodeResource(res,
					R.drawable.ball_lightblue_bomb_cb, options));
			setBallBitmap(19, BitmapFactory.decodeResource(res,
					R.drawable.ball_purple_bomb_cb, options));
			setBallBitmap(20, BitmapFactory.decodeResource(res,
					R.drawable.ball_brown_bomb_cb, options));
		} else {
			setBallBitmap(14, BitmapFactory.decodeResource(res,
					R.drawable.ball_red_bomb, options));
			setBallBitmap(15, BitmapFactory.decodeResource(res,
					R.drawable.ball_green_bomb, options));
			setBallBitmap(16, BitmapFactory.decodeResource(res,
					R.drawable.ball_blue_bomb, options));
			setBallBitmap(17, BitmapFactory.decodeResource(res,
					R.drawable.ball_yellow_bomb, options));
			setBallBitmap(18, BitmapFactory.decodeResource(res,
					R.drawable.ball_lightblue_bomb, options));
			setBallBitmap(19, BitmapFactory.decodeResource(res,
					R.drawable.ball_purple_bomb, options));
			setBallBitmap(20, BitmapFactory.decodeResource(res,
					R.drawable.ball_brown_bomb, options));
		}
		drawLoadingBar(150);
		// Finally, do the same for rainbow ball
		setBallBitmap(21, BitmapFactory.decodeResource(res,
				R.drawable.ball_rainbow, options));
		// Load paint objects
		ballPaint.setAntiAlias(true);
		ballPaint.setColor(Color.WHITE);
		ballPaint.setStyle(Paint.Style.STROKE);
		ballPaint.setStrokeWidth(2);
		scorePaint.setAntiAlias(true);
		scorePaint.setColor(Color.WHITE);
		scorePaint.setTypeface(Typeface.MONOSPACE);
		scorePaint.setTextSize((int) (buttonSize * 0.8));
		popupPaint.setAntiAlias(true);
		popupPaint.setColor(Color.WHITE);
		popupPaint.setTypeface(Typeface.MONOSPACE);
		popupPaint.setShadowLayer(2, 2, 2, Color.BLACK);
		popupPaint.setTextSize((int) (buttonSize / 2.0));
		// Create piece array
		cells = new Piece[76];
		animIndices = new int[76];
		nextBalls = new int[3];
		// Create pathfinding data structures
		pathCells = new TilePos[76];
		for (int i = 0; i < 76; i++)
			pathCells[i] = new TilePos(this);
		neighborCells = new TilePos[6];
		for (int i = 0; i < 6; i++)
			neighborCells[i] = new TilePos(this);
		closedNodes = new ArrayList();
		openNodes = new ArrayList();
		drawLoadingBar(180);
		// Create pseudorandom number generator
		random = new WellRandom();
		// Load previous game state if it exists, otherwise,
		// start a new game
		if (loadGame()) {
			// Load the contents of the saved game state
			restoreState(false);
			// Restore undo state
			if (savedState[0] == 1)
				canUndo = true;
			// Go to MODE_NORMAL
			mode = GameThread.MODE_NORMAL;
		} else {
			// Reset score
			score = 0;
			scoreText.append(score);
			// Clear board
			Arrays.fill(cells, null);
			freeCells = 76;
			// A rejected or partly read save leaves no state to undo into
			stateBuffer[0] = 0;
			// Populate next pieces and place first piece
			mode = GameThread.MODE_LOADING;
			nextBalls[0] = pickBallType();
			nextBalls[1] = pickBallType();
			nextBalls[2] = pickBallType();
			// selection[0] = 1 starts spawning at ball 1, which is already placed in selection[1].
			// The -1 entries mark balls 2 and 3 as still to place. A -1 from a full board is
			// retried or ends the game.
			selection[0] = 1;
			selection[1] = spawnBall(nextBalls[0]);
			selection[2] = -1;
			selection[3] = -1;
		}
		drawLoadingBar(200);
	}

	// Check if tile at (x,y) is in a playable area or not.
	final boolean isOnBoard(int mU, int mV) {
		boolean isOn = true;
		// Column u holds rows u/2 up to u/2+7 when u is even and up to u/2+8 when u is odd. The
		// columns have 8, 9, 8, 9, ... cells, 76 in all.
		switch (mU) {
			case 0:
				if ((mV < 0) || (mV > 7))
					isOn = false;
				break;
			case 1:
				if ((mV < 0) || (mV > 8))
					isOn = false;
				break;
			case 2:
				if ((mV < 1) || (mV > 8))
					isOn = false;
				break;
			case 3:
				if ((mV < 1) || (mV > 9))
					isOn = false;
				break;
			case 4:
				if ((mV < 2) || (mV > 9))
					isOn = false;
				break;
			case 5:
				if ((mV < 2) || (mV > 10))
					isOn = false;
				break;
			case 6:
				if ((mV < 3) || (mV > 10))
					isOn = false;
				break;
			case 7:
				if ((mV < 3) || (mV > 11))
					isOn = false;
				break;
			case 8:
				if ((mV < 4) || (mV > 11))
					isOn = false;
				break;
			default:
				isOn = false;
		}
		return isOn;
	}

	// Save current state
	private void saveState() {
		// stateBuffer layout: [0] is 1 once a state is held, [35] is the score, [36..111] hold the
		// 76 cells (type, or -1 if empty), and [112..114] hold the next three balls.
		// random.saveState writes the generator words.
		int i;
		// Save previous state if necessary
		if (stateBuffer[0] == 1) {
			canUndo = true;
			for (i = 0; i < 115; i++)
				savedState[i] = stateBuffer[i];
		}
		// Indicate current buffer has a saved state
		stateBuffer[0] = 1;
		// Save random generator state
		random.saveState(stateBuffer);
		// Save score
		stateBuffer[35] = score;
		// Save the board
		for (i = 0; i < 76; i++)
			stateBuffer[36 + i] = cells[i] != null ? cells[i].index : -1;
		// Save next piece
		for (i = 0; i < 3; i++)
			stateBuffer[112 + i] = nextBalls[i];
	}

	// Play specified sound at current media volume
	final void playSound(int id) {
		// The volume follows the music stream. For example, level 5 of 15 plays at 0.33.
		if (soundEnabled) {
			AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			float streamVolume = (float) mgr.getStreamVolume(
					AudioManager.STREAM_MUSIC) / mgr.getStreamMaxVolume(
					AudioManager.STREAM_MUSIC);
			soundPool.play(id, streamVolume, streamVolume, 1, 0, 1.0f);
		}
	}

	// Fill expanded neighbors
	final void fillNeighbors(int u, int v) {
		// The six neighbours are (u, v±1), (u+1, v), (u+1, v+1), (u-1, v) and (u-1, v-1). Each one
		// is at hexDistance 1.
		neighborCells[0].col = u;
		neighborCells[0].row = v - 1;
		neighborCells[1].col = u + 1;
		neighborCells[1].row = v;
		neighborCells[2].col = u + 1;
		neighborCells[2].row = v + 1;
		neighborCells[3].col = u;
		neighborCells[3].row = v + 1;
		neighborCells[4].col = u - 1;
		neighborCells[4].row = v;
		neighborCells[5].col = u - 1;
		neighborCells[5].row = v - 1;
	}

	// Save game state
	private void saveGame() {
		// Don't save game if it's over
		if ((mode == GameThread.MODE_ENDED) || (stateBuffer == null) || (stateBuffer[0] != 1)) return;
		// XOR the saved data with a word of the generator state
		int mask = stateBuffer[9];
		// Index 9 is left unmasked so that loadGame can read the same mask back. Indices 10..114
		// of stateBuffer and all of savedState are written XORed; the state in memory stays plain.
		// Save undo state, current score, and state buffer
		try {
			// File layout as big-endian ints: 115 for the undo state, then the score in plain
			// form, then 115 for the current state. That is 231 ints, or 924 bytes.
			DataOutputStream out = new DataOutputStream(context.openFileOutput(
					"game_state", Context.MODE_PRIVATE));
			try {
				for (int i = 0; i < 115; i++)
					out.writeInt(savedState[i] ^ mask);
				out.writeInt(stateBuffer[35]);
				for (int i = 0; i < 115; i++)
					out.writeInt(i < 10 ? stateBuffer[i] : stateBuffer[i] ^ mask);
				out.flush();
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Load previous game state
	private boolean loadGame() {
		// Open input stream
		boolean restored = true;
		DataInputStream in;
		int storedScore = 0;
		try {
			in = new DataInputStream(context.openFileInput("game_state"));
			try {
				// Load undo state
				for (int i = 0; i < 115; i++)
					savedState[i] = in.readInt();
				// Load stored score
				storedScore = in.readInt();
				// Load state buffer
				for (int i = 0; i < 115; i++)
					stateBuffer[i] = in.readInt();
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			restored = false;
		} catch (IOException e) {
			e.printStackTrace();
			restored = false;
		}
		// Undo the XOR with the generator state word if successful
		if (restored) {
			// These are the same XOR steps as saveGame, which undoes the mask. The plain score is
			// compared only after unmasking index 35.
			int mask = stateBuffer[9];
			for (int i = 10; i < 115; i++)
				stateBuffer[i] = stateBuffer[i] ^ mask;
			for (int i = 0; i < 115; i++)
				savedState[i] = savedState[i] ^ mask;
			// Test for score integrity
			if (storedScore != stateBuffer[35])
				restored = false;
			// The error toast appears only when the score check fails. A missing file or a read
			// error just starts a new game silently.
			if (!restored)
				((GameActivity) context).runOnUiThread(new ErrorToastRunnable(this));
		}
		return restored;
	}

	// Conclude previous game
	private void endGame() {
		mode = GameThread.MODE_ENDED;
		// Check if previous score was defeated
		int highScore = ScoresActivity.readHighScore(context);
		// If true, record score to file
		if (score > highScore) {
			// The record is 22 ints. Slots 0 and 11 start as the score. Slots 1..10 and 12..21
			// each get stateBuffer[3..12]. Slot 12 is never changed afterwards, so the second mask
			// is the plain stateBuffer[3]. score is set to -1 only when this record is written.
			int[] record = new int[22];
			// Store the score twice
			record[0] = score;
			record[11] = score;
			// Copy words of the generator state
			random.saveState(stateBuffer);
			for (int i = 3; i < 13; i++) {
				record[i - 2] = stateBuffer[i];
				record[i + 9] = stateBuffer[i];
			}
			// Order matters: this uses slot 10 before slot 10 is masked with the score.
			record[11] = record[11] ^ record[10];
			// XOR first half with the score
			int mask = record[0];
			for (int i = 1; i < 12; i++)
				record[i] ^= mask;
			// XOR first half again with a generator word
			mask = record[12];
			// Slot 1 is masked only with the score, not with this word.
			record[0] ^= mask;
			for (int i = 2; i < 12; i++)
				record[i] ^= mask;
			// Write high score to file
			try {
				DataOutputStream out = new DataOutputStream(context.openFileOutput(
						"game_prefs", Context.MODE_PRIVATE));
				try {
					for (int i = 0; i < 22; i++)
						out.writeInt(record[i]);
					out.flush();
				} finally {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Set score to -1 once a new high score is written
			score = -1;
		}
		// Delete previous state if one exists
		File gameState = new File(context.getFilesDir(), "game_state");
		if (gameState.exists())
			gameState.delete();
		// Show score activity
		((GameActivity) context).runOnUiThread(new ScoreScreenRunnable(this));
	}

	// Update game state and graphics
	private void updateGame() {
		long curTime = System.currentTimeMillis();
		// The game advances at most once every 30 ms, whatever the frame rate. MODE_SELECTED and
		// MODE_MOVING act only on every second tick.
		if ((curTime - lastTickTime) > 30) {
			switch (mode) {
				// Animate collapsing pieces
				case GameThread.MODE_ANIMATION:
					boolean remaining = true;
					int index;
					for (int i = 0; i < animCount; i++) {
						index = animIndices[i];
						if (index != -1) {
							if (cells[index].update() == 0) {
								// Clear piece
								cells[index] = null;
								animIndices[i] = -1;
								freeCells++;
							}
							// Set remaining flag to false to continue
							// animation
							remaining = false;
						}
					}
					// Update score
					if (selection[6] > 0) {
						// Example: moveScore 28 gives 10 ticks of +2, and the last tick sets the
						// exact total of score + 28. This recovers the remainder lost by moveScore
						// / 10.
						selection[6]--;
						score += selection[7];
						if (selection[6] == 0)
							score = selection[5];
						scoreText.setLength(0);
						scoreText.append(score);
					}
					// Fade and float the score popup
					if (selection[8] > 0) {
						// The popup lasts 40 ticks and fades over the last 20, with alpha going
						// from 20 × 12 = 240 down to 12.
						selection[8]--;
						if (selection[8] == 0)
							popupX = -1;
						else {
							if (selection[8] <= 20)
								popupPaint.setAlpha(selection[8] * 12);
							popupY--;
						}
					}
					// Continue once all pieces have collapsed
					if (remaining) {
						animCount = 0;
						// Resume spawning if the collapse happened while spawning
						if (selection[9] == 1) {
							// If the line formed during spawning, the remaining new balls are
							// still placed. A line formed by the player's move brings no new
							// balls.
							selection[9] = 0;
							mode = GameThread.MODE_LOADING;
						} else {
							// Save game state to undo buffer and return
							saveState();
							mode = GameThread.MODE_NORMAL;
						}
					}
					break;
				// Spawn three pieces one after another
				case GameThread.MODE_LOADING:
					// While loading, selection[0] is the ball being placed (1..3). selection[1..3]
					// hold the cells spawned for it, and -1 means not yet placed. Ball k uses
					// nextBalls[k-1].
					if (selection[0] == 4) {
						// If no cells remain, end the game
						if (freeCells == 0)
							endGame();
						else {
							// Pick three new balls and return to
							// normal mode
							nextBalls[0] = pickBallType();
							nextBalls[1] = pickBallType();
							nextBalls[2] = pickBallType();
							// Save game state
							saveState();
							mode = GameThread.MODE_NORMAL;
						}
					// Move onto the next ball
					} else {
						// Check if the current ball needs to be placed
						if (selection[selection[0]] == -1) {
							// If no cells remain, end the game
							if (freeCells == 0)
								endGame();
							else
								// Spawn ball
								selection[selection[0]] = spawnBall(
										nextBalls[selection[0] - 1]);
						// Check if its spawn animation has finished
						} else if (cells[selection[selection[0]]].update() == 0) {
							// A spawned ball can complete a line. When it does, its collapse is
							// played before the next ball is spawned.
							Piece endBall = cells[selection[selection[0]]];
							// If collapse occurs at current target, start the animation
							if (clearLinesAt(endBall.column, endBall.row)) {
								selection[9] = 1;
								// Start collapse animation
								mode = GameThread.MODE_ANIMATION;
								// Calculate timing information
								selection[5] = score + moveScore;
								selection[6] = 10;
								selection[7] = moveScore / 10;
								// Show score at the location of the placed piece
								popupText.setLength(0);
								// With bonus balls, the popup shows the base score and the
								// multiplier. For example, 28 with one bonus ball shows "+14x2".
								if (lineBonus == 0)
									popupText.append("+").append(moveScore);
								else
									popupText.append("+").append(moveScore / (lineBonus * 2))
											.append("x").append(lineBonus * 2);
								popupX = endBall.baseX;
								popupY = endBall.baseY;
								if (portrait) {
									// Shift to the left if hitting the right edge
									if (endBall.column == 8)
										popupX -= cellWidth;
								} else {
									// Shift down if hitting the top edge
									if (popupY < 0)
										popupY += cellHeight;
								}
								popupPaint.setAlpha(255);
								selection[8] = 40;
							}
							// Move onto the next ball
							selection[0]++;
						}
					}
					break;
				// Animate the selected piece every second tick
				case GameThread.MODE_SELECTED:
					selection[1]++;
					if (selection[1] == 2) {
						cells[selection[0]].update();
						selection[1] = 0;
					}
					break;
				// Move piece along the pre-calculated path
				case GameThread.MODE_MOVING:
					selection[1]++;
					if (selection[1] == 2) {
						selection[1] = 0;
						// Advance until we reach the end position
						if (heldBall.update() == 0) {
							// pathCells[0] is the destination from findPath.
							int mX = pathCells[0].col;
							int mY = pathCells[0].row;
							// Update index and position
							heldBall.setPosition(mX, mY);
							cells[mX * 8 + mY] = heldBall;
							heldBall = null;
							// Test for collapse at the placed ball
							if (clearLinesAt(mX, mY)) {
								// Initiate collapse animation
								mode = GameThread.MODE_ANIMATION;
								selection[5] = score + moveScore;
								selection[6] = 10;
								selection[7] = moveScore / 10;
								// Show score at the location of the placed piece
								popupText.setLength(0);
								if (lineBonus == 0)
									popupText.append("+").append(moveScore);
								else
									popupText.append("+").append(moveScore / (lineBonus * 2))
											.append("x").append(lineBonus * 2);
								popupX = pathCells[0].getPixelX();
								popupY = pathCells[0].getPixelY();
								if (portrait) {
									// Shift to the left if hitting the right edge
									if (mX == 8)
										popupX -= cellWidth;
								} else {
									// Shift down if hitting the top edge
									if (popupY < 0)
										popupY += cellHeight;
								}
								popupPaint.setAlpha(255);
								selection[8] = 40;
							} else {
								// Go to MODE_LOADING
								mode = GameThread.MODE_LOADING;
								// Only a move that clears nothing brings in the next three balls.
								// The first ball is spawned at once, here.
								selection[0] = 1;
								selection[1] = spawnBall(nextBalls[0]);
								selection[2] = -1;
								selection[3] = -1;
							}
						}
					}
					break;
			}
			lastTickTime = curTime;
		}
	}

	// Select a piece type from the predefined probability table
	private int pickBallType() {
		// Of 715 outcomes, each colour gets 100 and the rainbow gets 15. For example, 437 gives
		// colour 4.
		int rand = random.nextInt(715);
		int piece;
		if (rand >= 700)
			// Rainbow ball
			piece = 21;
		else if (rand >= 600)
			piece = 6;
		else if (rand >= 500)
			piece = 5;
		else if (rand >= 400)
			piece = 4;
		else if (rand >= 300)
			piece = 3;
		else if (rand >= 200)
			piece = 2;
		else if (rand >= 100)
			piece = 1;
		else
			piece = 0;
		// Turn into a bonus or bomb ball if not rainbow
		if (piece != 21) {
			// 3 in 100 of the coloured balls get CT_X2 added, and another 3 get CT_BOMB
			// added. For example, colour 4 becomes 11 or 18.
			int rand2 = random.nextInt(100);
			if (rand2 < 3)
				piece += GameThread.CT_X2;
			else if (rand2 < 6)
				piece += GameThread.CT_BOMB;
		}
		return piece;
	}

	/*
	 * Method called immediately after the thread is started.
	 */

	@Override
	public void run() {
		// Run through game initialization protocol if game is loading
		if (mode == GameThread.MODE_LOAD)
			initialize();
		else
			// Exit immediately
			state = GameThread.STATE_EXITING;
		// Only a thread still in MODE_LOAD initializes. Any other thread exits at once.
		while (state != GameThread.STATE_EXITING) {
			// Run if game is not paused
			if (state == GameThread.STATE_RUNNING) {
				// Update and render the game
				Canvas c = null;
				try {
					c = holder.lockCanvas(null);
					synchronized (holder) {
						// Update game state
						if (mode != GameThread.MODE_NORMAL)
							updateGame();
						// Draw the next frame
						drawFrame(c);
					}
				} finally {
					// Don't leave the Surface in an inconsistent state
					if (c != null) {
						holder.unlockCanvasAndPost(c);
					}
				}
			}
		}
	}
}
