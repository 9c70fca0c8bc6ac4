package com.ixtatec.fastfurious63d;

/**
 * Lays its children out in a vertical stack and passes updates, input and values through to them.
 * Width is the widest child and height the sum of the child heights.
 */
final class ComponentGroup implements DataStream {
	private int capacity;
	private int[] values;
	private DataStream[] children;
	private int maxWidth;
	private int totalHeight;
	private int size;

	public ComponentGroup(GameCanvas game) {
		values = new int[4];
		children = null;
		capacity = 0;
		size = 0;
		// With size still 0 these four calls write into values[] and never reach a child, which is
		// needed because children is null here.
		writeValue(0, 0);
		writeValue(1, 0);
		writeValue(2, 0);
		writeValue(3, 0);
		recalcSize();
	}

	public final void open() throws Exception {
		for (int i = 0; i < size; i++)
			children[i].open();

		// Recomputed after the children open, since a child's size can change during open().
		recalcSize();
	}

	public final int readBits(int i) {
		for (int j = 0; j < size; j++)
			i = children[j].readBits(i);

		return i;
	}

	// Stacks the children vertically, each one centred on the widest child.
	public final void writeBits(int i, int j) {
		for (int k = 0; k < size; k++) {
			int l = children[k].available();
			int i1 = children[k].position();
			// Example: maxWidth 100 and child width 40 put the child at i + 50 - 20 = i + 30. This
			// uses maxWidth from the last recalcSize.
			int j1 = i + (maxWidth >> 1) - (l >> 1);
			children[k].writeBits(j1, j);
			j += i1;
		}

	}

	public final void flush() {
		for (int i = 0; i < size; i++) {
			children[i].flush();
			children[i] = null;
		}

		children = null;
	}

	public final int available() {
		return maxWidth;
	}

	public final int position() {
		return totalHeight;
	}

	// Value 0 belongs to the first child and value 1 to the last one while the group has children.
	public final int readValue(int i) {
		if (size > 0 && i == 0)
			return children[0].readValue(i);
		if (size > 0 && i == 1)
			return children[size - 1].readValue(i);
		else
			return values[i];
	}

	public final void writeValue(int i, int j) {
		if (size > 0 && i == 0) {
			children[0].writeValue(i, j);
			return;
		}
		if (size > 0 && i == 1) {
			children[size - 1].writeValue(i, j);
		} else {
			values[i] = j;
		}
	}

	private void recalcSize() {
		maxWidth = 0;
		totalHeight = 0;
		for (int i = 0; i < size; i++) {
			int j = children[i].available();
			if (maxWidth < j)
				maxWidth = j;
			totalHeight += children[i].position();
		}

	}

	/**
	 * Grows by a single slot when full, so every add at capacity copies the whole array.
	 */
	public final void add(DataStream widget) {
		if (size == capacity)
			grow(1);
		size++;
		children[size - 1] = widget;
	}

	private void grow(int i) {
		capacity += i;
		DataStream previous[] = children;
		children = new DataStream[capacity];
		for (int j = 0; j < capacity; j++) {
			children[j] = null;
			if (j < size)
				children[j] = previous[j];
		}

	}
}
