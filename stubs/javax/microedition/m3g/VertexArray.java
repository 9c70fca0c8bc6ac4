// Part of a stand-in for the JSR-184 M3G renderer API that draws nothing.
package javax.microedition.m3g;

/** Per-vertex values (positions, texture coordinates...) kept as shorts. */
public class VertexArray extends Object3D {
    final int vertexCount;
    final int componentCount;
    private final int componentSize;
    private final short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
                || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException();
        }
        this.vertexCount = numVertices;
        this.componentCount = numComponents;
        this.componentSize = componentSize;
        this.values = new short[numVertices * numComponents];
    }

    /** Copies numVertices vertices from values into this array, starting at firstVertex. */
    public void set(int firstVertex, int numVertices, short[] values) {
        if (componentSize != 2) {
            throw new IllegalStateException();
        }
        if (numVertices < 0 || values.length < numVertices * componentCount) {
            throw new IllegalArgumentException();
        }
        if (firstVertex < 0 || firstVertex + numVertices > vertexCount) {
            throw new IndexOutOfBoundsException();
        }
        System.arraycopy(values, 0, this.values, firstVertex * componentCount, numVertices * componentCount);
    }
}
