package com.ixtatec.fastfurious63d;

final class InputState {
	public short targetId;
	public int timeLeft;
	public int frames;
	public int steps;
	/**
	 * The constructor and reset() share the same start state: targetId -1 and all counters 0.
	 */
	public InputState() {
		reset();
	}

	public final void reset() {
		targetId = -1;
		steps = 0;
		frames = 0;
		timeLeft = 0;
	}
}
