package com.ixtatec.fastfurious63d;

/**
 * Each per-vertex array holds five entries, indexed by vertex.
 */
final class AnimationFrames
{

	public int currentFrame;
	public int frameTime;
	public int vertexCount;
	public int[] xs = new int[5];
	public int[] ys = new int[5];
	public int[] us = new int[5];
	public int[] vs = new int[5];
	public int top;
	public int left;

}
