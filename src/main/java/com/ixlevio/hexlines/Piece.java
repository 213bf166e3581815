/*
 * Holds one ball on the hex board and steps its animation by one tick per update call, which
 * returns the new state. frame indexes ballBitmaps and ballHalfSizes, and 8 means nothing is
 * drawn. State 1 grows in, 0 rests at frame 3, 2 bounces, 3 moves along game.pathCells while
 * game.selection[0] counts down the path index, and 4 collapses, pops or turns into another ball.
 */
package com.ixlevio.hexlines;

import android.graphics.Bitmap;

class Piece {
	final GameThread game;
	int index;
	int state;
	int row;
	int column;
	int baseX;
	int baseY;
	private int frames;
	private int frame;
	int offsetX;
	int offsetY;
	private int stepX;
	private int stepY;
	private int delay;
	private int target;
	private float radiusStep;
	private int radius;
	
	Piece(GameThread gt, int newIndex, int newX, int newY) {
		game = gt;
		index = newIndex;
		// Starting at 8 makes getImage return null until the first update; state 1 then draws
		// frames 7 down to 3 and rests at 3.
		frame = 8;
		state = 1;
		setPosition(newX, newY);
	}
	
	final Bitmap getImage() {
		if (frame < 8) {
			return game.ballBitmaps[index][frame];
		}
		return null;
	}
	
	final void reset(int newIndex) {
		index = newIndex;
		frame = 3;
		state = 0;
	}
	
	final void setPosition(int x, int y) {
		column = x;
		row = y;
		baseX = x*game.cellStep;
		baseY = (2*game.cellHeight)*y-game.cellHeight*x;
	}
	
	final int getFrameValue() {
		if (frame < 8) {
			return game.ballHalfSizes[frame];
		}
		return 0;
	}
	
	final void setState(int newState) {
		state = newState;
		if (state == 0) {
			frame = 3;
		} else if (state == 2) {
			frame = 3;
			frames = -1;
		} else if (state == 3) {
			frame = 3;
			startMove();
		}
	}
	
	final void startCollapse(int initDelay, int newIndex) {
		// Repeat calls are ignored, so a cell hit by several bombs is added to animIndices only
		// once.
		if (state != 4) {
			state = 4;
			// Waits three ticks per unit of initDelay; neighbours set off by a bomb pass 1, so
			// they start 3 ticks later.
			delay = 3*initDelay;
			target = newIndex;
			// Only a piece with index 21 keeps a new index to change into; every other piece pops.
			if (index != 21) {
				target = -1;
			}
			radiusStep = 0;
			// Indices 14 to 20 are bombs: a nonzero radiusStep makes the pop reach the neighbours
			// and makes the circle grow faster.
			if (index >= 14 && index <= 20) {
				radiusStep = 1;
			}
			radius = 0;
			// frames counts down from 11; getRadius and the fade start once it is 10 or less.
			frames = 11;
			frame = 3;
			// cells are indexed as column*8+row
			game.animIndices[game.animCount++] = column*8+row;
		}
	}
	
	final int update() {
		switch (state) {
		case 1:
			frame--;
			if (frame == 2) {
				state = 0;
				frame = 3;
			}
			break;
		case 2:
			// frames is -1 or 1 here, so frame runs 3, 2, 1, 0, 1, 2, 3 and turns at both ends.
			frame = frame+frames;
			if (frame == 0 || frame == 3) {
				frames = frames*-1;
			}
			break;
		case 3:
			frames--;
			if (frames == 0) {
				game.selection[0]--;
				if (game.selection[0] == 0) {
					state = 0;
					frame = 3;
				} else {
					startMove();
				}
			} else {
				offsetX = offsetX+stepX;
				offsetY = offsetY+stepY;
				// With frames set to 4, the ball moves three quarter steps while frame goes 4, 5,
				// 4; the fourth tick passes on to the next path cell.
				if (frame < 5) {
					frame++;
				} else {
					frame--;
				}
			}
			break;
		case 4:
			if (delay == 0) {
				if (target == -1) {
					// Shrinks from frame 3. When frame drops below 0 the ball is gone, and its circle
					// grows with frame 8 so no bitmap is drawn.
					if (frame != 8) {
						frame--;
						if (frame < 0) {
							radius = game.ballSizes[6];
							if (radiusStep != 0) {
								radius = game.ballSizes[0];
								game.fillNeighbors(column, row);
								for (int i = 0; i < 6; i++) {
									int x = game.neighborCells[i].col;
									int y = game.neighborCells[i].row;
									if (game.isOnBoard(x, y)) {
										int cell = x*8+y;
										if (game.cells[cell] != null) {
											game.cells[cell].startCollapse(1, -1);
										}
									}
								}
								game.playSound(game.explosionSoundId);
							}
							frames = 11;
							frame = 8;
							game.playSound(game.popSoundId);
						}
					} else {
						if (radiusStep != 0) {
							// Bomb circles grow by 1, 1.5, 2.25 and so on, and the sum is cut to
							// an int each tick.
							radius += radiusStep;
							radiusStep = radiusStep*1.5f;
						} else {
							radius++;
						}
						frames--;
						if (frames == 0) {
							state = 0;
						}
					}
				} else {
					// A changing piece fades the target bitmap in over ten ticks, then takes the
					// target index; once target is cleared, later updates run the shrink branch
					// above.
					frames--;
					if (frames == 0) {
						index = target;
						target = -1;
					}
				}
			} else {
				delay--;
			}
			break;
		}
		return state;
	}
	
	final int getRadius() {
		if (frames <= 10) {
			return radius;
		}
		return 0;
	}
	
	final boolean isBomb() {
		return radiusStep != 0;
	}
	
	final Bitmap getFlashImage() {
		if (delay == 0 && target != -1) {
			return game.ballBitmaps[target][frame];
		}
    	return null;
	}
	
	final int getAlpha() {
		int alpha = 255;
		if (target == -1) {
			if (frames <= 10) {
				alpha = frames*25;
			}
		} else {
			alpha = 0;
			if (frames <= 10) {
				alpha = (10-frames)*25;
			}
		}
		return alpha;
	}
	
	private void startMove() {
		int index = game.selection[0];
		offsetX = game.pathCells[index].getPixelX();
		offsetY = game.pathCells[index].getPixelY();
		if (game.movementSpeed == 0) {
			int currentX = game.pathCells[index].col;
			int currentY = game.pathCells[index].row;
			int nextX = game.pathCells[index-1].col;
			int nextY = game.pathCells[index-1].row;
			if (currentX == nextX) {
				stepX = 0;
				if (currentY < nextY) {
					stepY = game.tileHeight;
				} else {
					stepY = -game.tileHeight;
				}
			} else if (currentX < nextX) {
				stepX = game.cellStep;
				if (currentY == nextY) {
					stepY = -game.cellHeight;
				} else {
					stepY = game.cellHeight;
				}
			} else {
				stepX = -game.cellStep;
				if (currentY == nextY) {
					stepY = game.cellHeight;
				} else {
					stepY = -game.cellHeight;
				}
			}
			stepX = stepX/4;
			stepY = stepY/4;
			frames = 4;
        } else if (game.movementSpeed == 1) {
        	frames = 1;
        } else {
        	frames = 1;
        	// Any other speed sets the index to 1, so the next update ends the move at once.
        	game.selection[0] = 1;
        }
	}
}
