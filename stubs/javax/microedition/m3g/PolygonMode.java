// Part of a stand-in for the JSR-184 M3G renderer API that draws nothing.
package javax.microedition.m3g;

/** Culling, shading and perspective-correction settings; only kept, never applied. */
public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int SHADE_FLAT = 164;

    private int culling = CULL_BACK;
    private int shading = 165; // SHADE_SMOOTH
    private boolean perspectiveCorrection = false;

    public void setCulling(int mode) {
        if (mode < CULL_BACK || mode > 162) { // CULL_BACK, CULL_FRONT, CULL_NONE
            throw new IllegalArgumentException();
        }
        culling = mode;
    }

    public void setShading(int mode) {
        if (mode != SHADE_FLAT && mode != 165) {
            throw new IllegalArgumentException();
        }
        shading = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
