// Part of a stand-in for the JSR-184 M3G renderer API that draws nothing.
package javax.microedition.m3g;

/** Scene graph node: what Graphics3D.render(Node, Transform) accepts. */
public abstract class Node extends Object3D {
}
