// Part of a stand-in for the JSR-184 M3G renderer API that draws nothing.
package javax.microedition.m3g;

/** Keeps the perspective projection parameters it is given. */
public class Camera extends Node {
    private float fovy = 0;
    private float aspectRatio = 0;
    private float near = 0;
    private float far = 0;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0 || fovy >= 180 || aspectRatio <= 0 || near <= 0 || far <= 0 || near == far) {
            throw new IllegalArgumentException();
        }
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
