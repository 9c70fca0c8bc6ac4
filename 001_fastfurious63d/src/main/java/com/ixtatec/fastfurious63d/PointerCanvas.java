package com.ixtatec.fastfurious63d;

/**
 * The pointer handlers are final and empty, so subclasses receive no pointer input.
 */
public abstract class PointerCanvas extends CommandLayer
{
	public final void pointerPressed(int shortDistance, int shortAngle) {}
	public final void pointerDragged(int shortDistance, int shortAngle) {}
	public final void pointerReleased(int shortDistance, int shortAngle) {}
}
