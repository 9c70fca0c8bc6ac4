// Part of a stand-in for the JSR-184 M3G renderer API that draws nothing.
package javax.microedition.m3g;

/** Base class of every M3G object; Loader.load returns an array of these. */
public abstract class Object3D {
}
