// Part of a stand-in for the JSR-184 M3G renderer API that draws nothing.
package javax.microedition.m3g;

/** Keeps its image and its filtering, wrapping and blending settings. */
public class Texture2D extends Object3D {
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_REPEAT = 241;

    private final Image2D image;
    private int levelFilter = FILTER_BASE_LEVEL;
    private int imageFilter = FILTER_NEAREST;
    private int wrapS = WRAP_REPEAT;
    private int wrapT = WRAP_REPEAT;
    private int blending = 227; // FUNC_MODULATE

    /** Like M3G, refuses images whose width or height is not a power of two. */
    public Texture2D(Image2D image) {
        int w = image.width;
        int h = image.height;
        if ((w & (w - 1)) != 0 || (h & (h - 1)) != 0) {
            throw new IllegalArgumentException("texture size " + w + "x" + h + " is not a power of two");
        }
        this.image = image;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        if (levelFilter < FILTER_BASE_LEVEL || levelFilter > FILTER_NEAREST
                || imageFilter < FILTER_BASE_LEVEL + 1 || imageFilter > FILTER_NEAREST) {
            throw new IllegalArgumentException();
        }
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    public void setWrapping(int wrapS, int wrapT) {
        if (wrapS < 240 || wrapS > WRAP_REPEAT || wrapT < 240 || wrapT > WRAP_REPEAT) { // WRAP_CLAMP(240)
            throw new IllegalArgumentException();
        }
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    public void setBlending(int func) {
        if (func < 224 || func > FUNC_REPLACE) { // FUNC_ADD(224)..FUNC_REPLACE
            throw new IllegalArgumentException();
        }
        blending = func;
    }
}
