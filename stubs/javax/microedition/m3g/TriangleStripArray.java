// Part of a stand-in for the JSR-184 M3G renderer API that draws nothing.
package javax.microedition.m3g;

/** Triangle strips with implicit indices starting at firstIndex. */
public class TriangleStripArray extends IndexBuffer {
    private final int firstIndex;
    private final int[] stripLengths;

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        if (stripLengths.length == 0 || firstIndex < 0) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < stripLengths.length; i++) {
            if (stripLengths[i] < 3) {
                throw new IllegalArgumentException();
            }
        }
        this.firstIndex = firstIndex;
        this.stripLengths = stripLengths.clone();
    }
}
