// Part of a stand-in for the JSR-184 M3G renderer API that draws nothing.
package javax.microedition.m3g;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Loads the game's placeholder ".m3g" resources. They are not real M3G files but short text files
 * (read as ISO-8859-1) in this format:
 * <ul>
 * <li>Lines that are blank or whose first non-blank character is '#' are ignored.</li>
 * <li>First line: N, the number of root Meshes (0 or more).</li>
 * <li>Optional second line: the 0-based indices (each below N) of the meshes whose submesh 0
 * has an Appearance, separated by spaces and/or commas. Meshes not listed have a null
 * Appearance on submesh 0.</li>
 * <li>Nothing else may follow.</li>
 * </ul>
 * Example, three meshes where only the first and the last carry an appearance:
 * <pre>
 * # cutscene placeholder
 * 3
 * 0, 2
 * </pre>
 * Every mesh gets a blank VertexBuffer and exactly one submesh (a single 3-vertex strip); each
 * listed mesh gets its own new, empty Appearance. load returns the N meshes in file order.
 */
public class Loader {
    private Loader() {
    }

    /**
     * Reads the resource name (a leading '/' is added if missing) through
     * Loader.class.getResourceAsStream. Throws IOException when the resource is absent or does
     * not follow the format above.
     */
    public static Object3D[] load(String name) throws IOException {
        String path = name.startsWith("/") ? name : "/" + name;
        InputStream in = Loader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("resource not found: " + path);
        }
        String[] lines = new String[2];
        int count = 0;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                if (count == 2) {
                    throw new IOException(path + ": unexpected third line");
                }
                lines[count++] = line;
            }
        } finally {
            in.close();
        }
        if (count == 0) {
            throw new IOException(path + ": mesh count missing");
        }
        try {
            int n = Integer.parseInt(lines[0]);
            if (n < 0) {
                throw new IOException(path + ": negative mesh count");
            }
            boolean[] hasAppearance = new boolean[n];
            if (count == 2) {
                String[] items = lines[1].split("[\\s,]+");
                for (int i = 0; i < items.length; i++) {
                    if (items[i].length() == 0) {
                        continue;
                    }
                    int index = Integer.parseInt(items[i]);
                    if (index < 0 || index >= n) {
                        throw new IOException(path + ": mesh index out of range: " + index);
                    }
                    hasAppearance[index] = true;
                }
            }
            Object3D[] roots = new Object3D[n];
            for (int i = 0; i < n; i++) {
                roots[i] = new Mesh(new VertexBuffer(), new TriangleStripArray(0, new int[] {3}),
                        hasAppearance[i] ? new Appearance() : null);
            }
            return roots;
        } catch (NumberFormatException e) {
            throw new IOException(path + ": not a placeholder model: " + e.getMessage());
        }
    }
}
