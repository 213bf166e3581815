/*
 * Hex cell position; getPixelX and getPixelY give its pixel offset, using the same formula as
 * Piece.setPosition.
 */
package com.ixlevio.hexlines;

class TilePos {
	final GameThread game;
	int col;
	int row;

	TilePos(GameThread gt) {
		game = gt;
		col = 0;
		row = 0;
	}

	final int getPixelX() {
		return game.cellStep*col;
	}

	final int getPixelY() {
		return (2*game.cellHeight)*row-game.cellHeight*col;
	}
}
