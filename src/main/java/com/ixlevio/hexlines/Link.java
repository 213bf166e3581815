package com.ixlevio.hexlines;

/**
 * Node of a singly linked list; the constructor puts the new node in front of newEntry.
 */
class Link {
	final GameThread game;
	int kind = 0;
	int row = 0;
	int col = 0;
	int value = 0;
	Link next = null;

	Link(GameThread gt, int newKind, int x, int y, int newValue, Link newEntry) {
		game = gt;
		kind = newKind;
		row = x;
		col = y;
		value = newValue;
		next = newEntry;
	}
}
