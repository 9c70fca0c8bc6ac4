// Part of a stand-in for the JSR-184 M3G renderer API that draws nothing.
package javax.microedition.m3g;

/** Base class of the primitive index lists (here only TriangleStripArray). */
public abstract class IndexBuffer extends Object3D {
}
