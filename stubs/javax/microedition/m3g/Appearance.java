// Part of a stand-in for the JSR-184 M3G renderer API that draws nothing.
package javax.microedition.m3g;

/** Holds the textures, compositing mode and polygon mode set on it. */
public class Appearance extends Object3D {
    /** Texture units offered by this stand-in (M3G only guarantees one). */
    static final int TEXTURE_UNITS = 2;

    private final Texture2D[] textures = new Texture2D[TEXTURE_UNITS];
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }
}
