package com.ixtatec.fastfurious63d;

/**
 * Lays its children out in a vertical stack and passes key input, drawing and margins through to them.
 * Width is the widest child and height the sum of the child heights.
 */
final class ComponentGroup implements LayoutItem {
	private int capacity;
	private int[] margins;
	private LayoutItem[] children;
	private int maxWidth;
	private int totalHeight;
	private int size;

	public ComponentGroup(GameCanvas game) {
		margins = new int[4];
		children = null;
		capacity = 0;
		size = 0;
		// With size still 0 these four calls write into margins[] and never reach a child, which is
		// needed because children is null here.
		setMargin(0, 0);
		setMargin(1, 0);
		setMargin(2, 0);
		setMargin(3, 0);
		recalcSize();
	}

	public final void open() throws Exception {
		for (int i = 0; i < size; i++)
			children[i].open();

		// Recomputed after the children open, since a child's size can change during open().
		recalcSize();
	}

	public final int handleKeys(int i) {
		for (int j = 0; j < size; j++)
			i = children[j].handleKeys(i);

		return i;
	}

	// Stacks the children vertically, each one centred on the widest child.
	public final void draw(int i, int j) {
		for (int k = 0; k < size; k++) {
			int l = children[k].getWidth();
			int i1 = children[k].getHeight();
			// Example: maxWidth 100 and child width 40 put the child at i + 50 - 20 = i + 30. This
			// uses maxWidth from the last recalcSize.
			int j1 = i + (maxWidth >> 1) - (l >> 1);
			children[k].draw(j1, j);
			j += i1;
		}

	}

	public final void release() {
		for (int i = 0; i < size; i++) {
			children[i].release();
			children[i] = null;
		}

		children = null;
	}

	public final int getWidth() {
		return maxWidth;
	}

	public final int getHeight() {
		return totalHeight;
	}

	// Margin 0 (top) belongs to the first child and margin 1 (bottom) to the last one while the
	// group has children.
	public final int getMargin(int i) {
		if (size > 0 && i == 0)
			return children[0].getMargin(i);
		if (size > 0 && i == 1)
			return children[size - 1].getMargin(i);
		else
			return margins[i];
	}

	public final void setMargin(int i, int j) {
		if (size > 0 && i == 0) {
			children[0].setMargin(i, j);
			return;
		}
		if (size > 0 && i == 1) {
			children[size - 1].setMargin(i, j);
		} else {
			margins[i] = j;
		}
	}

	private void recalcSize() {
		maxWidth = 0;
		totalHeight = 0;
		for (int i = 0; i < size; i++) {
			int j = children[i].getWidth();
			if (maxWidth < j)
				maxWidth = j;
			totalHeight += children[i].getHeight();
		}

	}

	/**
	 * Grows by a single slot when full, so every add at capacity copies the whole array.
	 */
	public final void add(LayoutItem item) {
		if (size == capacity)
			grow(1);
		size++;
		children[size - 1] = item;
	}

	private void grow(int i) {
		capacity += i;
		LayoutItem previous[] = children;
		children = new LayoutItem[capacity];
		for (int j = 0; j < capacity; j++) {
			children[j] = null;
			if (j < size)
				children[j] = previous[j];
		}

	}
}
