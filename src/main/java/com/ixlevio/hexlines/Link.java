package com.ixlevio.hexlines;

/**
 * Node of the path search in GameThread.findPath: a cell, its step count from the start, that
 * count plus the distance left, and the node it was reached from.
 */
class Link {
	final GameThread game;
	int column = 0;
	int row = 0;
	int steps = 0;
	int value = 0;
	Link previous = null;

	Link(GameThread gt, int newColumn, int newRow, int newSteps, int newValue, Link newPrevious) {
		game = gt;
		column = newColumn;
		row = newRow;
		steps = newSteps;
		value = newValue;
		previous = newPrevious;
	}
}
