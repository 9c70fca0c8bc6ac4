package com.ixtatec.fastfurious63d;

/**
 * An item laid out in a PopupDialog or help page: open() prepares it, handleKeys passes on the
 * key bits it does not use, draw(x, y) draws it, getWidth and getHeight include margins 0 top,
 * 1 bottom, 2 right and 3 left, and release() frees it.
 */
interface LayoutItem
{
	void open() throws Exception;

	int handleKeys(int keys);
	void draw(int x, int y);

	void release();

	int getWidth();
	int getHeight();

	int getMargin(int side);
	void setMargin(int side, int value);
}
