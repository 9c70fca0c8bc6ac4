package com.ixtatec.fastfurious63d;

final class InputState {
	public short triangle;
	public int height;
	public int x;
	public int y;
	/**
	 * The constructor and reset() share the same start state: triangle -1 and all other fields 0.
	 */
	public InputState() {
		reset();
	}

	public final void reset() {
		triangle = -1;
		y = 0;
		x = 0;
		height = 0;
	}
}
