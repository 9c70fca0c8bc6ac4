// Part of a stand-in for the JSR-184 M3G renderer API that draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/** Keeps the format and the size of the lcdui Image it is made from; pixels are not copied. */
public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    final int width;
    final int height;

    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException();
        }
        if (format < 96 || format > RGBA || !(image instanceof Image)) { // ALPHA(96)..RGBA
            throw new IllegalArgumentException();
        }
        this.format = format;
        this.width = ((Image) image).getWidth();
        this.height = ((Image) image).getHeight();
    }
}
