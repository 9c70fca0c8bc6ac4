/*
 * Declares an abstract screen type that adds no members to PointerCanvas.
 */
package com.ixtatec.fastfurious63d;

public abstract class AbstractScreen extends PointerCanvas {
}
