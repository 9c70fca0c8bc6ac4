// Part of a stand-in for the JSR-184 M3G renderer API that draws nothing.
package javax.microedition.m3g;

/** Keeps its position and texture coordinate arrays with their scale and bias, and its default colour. */
public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private float positionScale = 1;
    private final float[] positionBias = new float[3];
    private final VertexArray[] texCoords = new VertexArray[Appearance.TEXTURE_UNITS];
    private final float[] texCoordScale = new float[Appearance.TEXTURE_UNITS];
    private final float[][] texCoordBias = new float[Appearance.TEXTURE_UNITS][3];
    private int defaultColor = 0xFFFFFFFF;

    /** bias may be null (no bias); otherwise its first three values are copied. */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        if (positions != null && positions.componentCount != 3) {
            throw new IllegalArgumentException();
        }
        this.positions = positions;
        positionScale = scale;
        for (int i = 0; i < 3; i++) {
            positionBias[i] = (bias == null) ? 0 : bias[i];
        }
    }

    /** bias may be null (no bias); otherwise one value per component of texCoords is copied. */
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        if (texCoords != null && texCoords.componentCount == 4) {
            throw new IllegalArgumentException();
        }
        this.texCoords[index] = texCoords;
        texCoordScale[index] = scale;
        int n = (texCoords == null) ? 0 : texCoords.componentCount;
        for (int i = 0; i < 3; i++) {
            texCoordBias[index][i] = (bias == null || i >= n) ? 0 : bias[i];
        }
    }

    /**
     * Returns the texture coordinate array of the unit (may be null). When it is not null and
     * scaleBias is given, scaleBias receives the scale followed by one bias value per component;
     * when it is null, scaleBias is left untouched.
     */
    public VertexArray getTexCoords(int index, float[] scaleBias) {
        VertexArray array = texCoords[index];
        if (array != null && scaleBias != null) {
            if (scaleBias.length < array.componentCount + 1) {
                throw new IllegalArgumentException();
            }
            scaleBias[0] = texCoordScale[index];
            for (int i = 0; i < array.componentCount; i++) {
                scaleBias[i + 1] = texCoordBias[index][i];
            }
        }
        return array;
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }
}
