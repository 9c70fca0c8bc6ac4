// Part of a stand-in for the JSR-184 M3G renderer API that draws nothing.
package javax.microedition.m3g;

/**
 * A 4x4 float matrix stored row-major (element [row * 4 + col]), as M3G's get() returns it.
 * Column vectors are transformed (v' = M v); every post* call replaces M with M * X.
 */
public class Transform {
    private final float[] m = new float[16];

    /** Creates an identity transform. */
    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1 : 0;
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    /** Copies the 16 elements, row-major, into matrix. */
    public void get(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** M = M * T(tx, ty, tz). */
    public void postTranslate(float tx, float ty, float tz) {
        for (int r = 0; r < 4; r++) {
            int i = r * 4;
            m[i + 3] += m[i] * tx + m[i + 1] * ty + m[i + 2] * tz;
        }
    }

    /** M = M * S(sx, sy, sz). */
    public void postScale(float sx, float sy, float sz) {
        for (int r = 0; r < 4; r++) {
            int i = r * 4;
            m[i] *= sx;
            m[i + 1] *= sy;
            m[i + 2] *= sz;
        }
    }

    /**
     * M = M * R, R being a counter-clockwise rotation of angle degrees about the axis
     * (ax, ay, az), which need not be of unit length. A zero angle leaves M as it is.
     */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0) {
            return;
        }
        double len = Math.sqrt((double) ax * ax + (double) ay * ay + (double) az * az);
        if (len == 0) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        double x = ax / len;
        double y = ay / len;
        double z = az / len;
        double rad = Math.toRadians(angle);
        double c = Math.cos(rad);
        double s = Math.sin(rad);
        double t = 1 - c;
        float[] r = {
            (float) (x * x * t + c),     (float) (x * y * t - z * s), (float) (x * z * t + y * s), 0,
            (float) (y * x * t + z * s), (float) (y * y * t + c),     (float) (y * z * t - x * s), 0,
            (float) (z * x * t - y * s), (float) (z * y * t + x * s), (float) (z * z * t + c),     0,
            0, 0, 0, 1
        };
        multiplyRight(r);
    }

    /** M = M * b, both row-major. */
    private void multiplyRight(float[] b) {
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += a[row * 4 + k] * b[k * 4 + col];
                }
                m[row * 4 + col] = sum;
            }
        }
    }
}
