/*
 * Swallows pointer press, drag and release events with empty handlers that are final, so
 * subclasses cannot override them.
 */
package com.ixtatec.fastfurious63d;

public abstract class PointerCanvas extends CommandLayer
{
	public final void pointerPressed(int x, int y) {}
	public final void pointerDragged(int x, int y) {}
	public final void pointerReleased(int x, int y) {}
}
