/*
 * Holds a triangle mesh used to find points on a surface and their heights. load unpacks the
 * vertices, the triangles, and a world-space origin and scale from a short array. The queries work
 * in a local fixed-point space where one vertex unit is 256 local units. findTriangle finds the
 * triangle under a point by a linear search, while slideAlongSurface walks from the triangle
 * stored in a SurfacePoint across neighbour links toward a target, pushing the target back off
 * blocking edges. Both report results in world units through the decode methods, with
 * interpolateHeight giving the height from the triangle's plane; load must run before any query.
 */
package com.ixtatec.fastfurious63d;

final class CollisionMesh {

    /**
     * Stored value minus 8, so one vertex unit decodes to 2 to the power shift+8 world units; a
     * negative value shifts local coordinates right instead of left.
     */
    int shift;
    /**
     * World-space origin per axis, added by the decode methods and subtracted by the encode
     * methods.
     */
    int offsetX;
    int offsetY;
    int offsetZ;
    int triangleCount;
    int vertexCount;
    Vertex[] vertices;
    Triangle[] triangles;
    /**
     * A neighbour's flags must share a bit with this mask for slideAlongSurface to enter that
     * triangle.
     */
    int flagMask;
    public boolean ready;

    static final class Vertex {

        public short x;
        public short y;
        public short z;
    }

    static final class Triangle {

        /**
         * ANDed with flagMask when slideAlongSurface decides whether this triangle can be entered.
         */
        public short flags;
        /**
         * Vertex indices sit in the low 15 bits. A set sign bit swaps the endpoints of the edge
         * starting at this corner and flips its side test; edge j runs from corner j to corner
         * j+1, with 2 wrapping to 0.
         */
        public short[] vertexIndices = new short[3];
        /**
         * Index of the triangle across edge j, or a negative value where that edge has no
         * neighbour.
         */
        public short[] neighbors = new short[3];
    }

    public final void setFlagMask(int mask) {
        flagMask = mask;
    }

    public final void load(short[] data) {
        ready = false;
        flagMask = -1;
        int offset = 0;
        // Each origin is two shorts, high half first. The low half is masked so its sign does not
        // spill into the upper 16 bits; for example, shorts 1 and -1 give 0x1FFFF.
        offsetX = data[offset++] << 16;
        offsetX |= data[offset++] & 0xFFFF;
        offsetY = data[offset++] << 16;
        offsetY |= data[offset++] & 0xFFFF;
        offsetZ = data[offset++] << 16;
        offsetZ |= data[offset++] & 0xFFFF;
        shift = data[offset++] - 8;
        // Rounds each origin down to a multiple of 2^shift. Example: with shift 2, an origin of
        // 1001 becomes 1000.
        if (shift >= 0) {
            offsetX >>= shift;
            offsetX <<= shift;
            offsetY >>= shift;
            offsetY <<= shift;
            offsetZ >>= shift;
            offsetZ <<= shift;
        }
        // Each vertex is three shorts (x, y, z), and each triangle is seven shorts: flags, three
        // corner indices and three neighbour indices. The counts must match the array, or the
        // reads run past its end.
        vertexCount = data[offset++];
        vertices = new Vertex[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            vertices[i] = new Vertex();
            vertices[i].x = data[offset++];
            vertices[i].y = data[offset++];
            vertices[i].z = data[offset++];
        }
        triangleCount = data[offset++];
        triangles = new Triangle[triangleCount];
        for (int i = 0; i < triangleCount; i++) {
            triangles[i] = new Triangle();
            triangles[i].flags = data[offset++];
            triangles[i].vertexIndices[0] = data[offset++];
            triangles[i].vertexIndices[1] = data[offset++];
            triangles[i].vertexIndices[2] = data[offset++];
            triangles[i].neighbors[0] = data[offset++];
            triangles[i].neighbors[1] = data[offset++];
            triangles[i].neighbors[2] = data[offset++];
        }
    }

    /**
     * The origin, shift, flagMask and ready are left as they were.
     */
    public final void unload() {
        int i;
        if (vertices != null) {
            for (i = 0; i < vertexCount; i++) {
                vertices[i] = null;
            }
        }
        vertices = null;
        vertexCount = 0;
        if (triangles != null) {
            for (i = 0; i < triangleCount; i++) {
                triangles[i] = null;
            }
        }
        triangles = null;
        triangleCount = 0;
    }

    private int decodeX(int x) {
        // Example: with shift 2 and offsetX 1000, local 50 decodes to 200 + 1000 = 1200, and
        // encodeX turns 1200 back into 50.
        return (shift >= 0 ? (x << shift) : (x >> (-shift))) + offsetX;
    }

    private int encodeX(int v) {
        return (shift >= 0 ? ((v - offsetX) >> shift) : ((v - offsetX) << (-shift)));
    }

    private int decodeY(int y) {
        return (shift >= 0 ? (y << shift) : (y >> (-shift))) + offsetY;
    }

    private int encodeY(int v) {
        return (shift >= 0 ? ((v - offsetY) >> shift) : ((v - offsetY) << (-shift)));
    }

    private int decodeZ(int z) {
        return (shift >= 0 ? (z << shift) : (z >> (-shift))) + offsetZ;
    }

    // Height of the triangle's plane at the given local x/y point.
    private int interpolateHeight(int triIndex, int x, int y) {
        Triangle tri = triangles[triIndex];
        Vertex v0 = vertices[tri.vertexIndices[0] & 0x7FFF];
        Vertex v1 = vertices[tri.vertexIndices[1] & 0x7FFF];
        Vertex v2 = vertices[tri.vertexIndices[2] & 0x7FFF];
        long x0 = x - ((long) v0.x << 8);
        long y0 = y - ((long) v0.y << 8);
        long x1 = (long) (v2.x - v1.x) << 8;
        long y1 = (long) (v2.y - v1.y) << 8;
        long x2 = (long) (v1.x - v0.x) << 8;
        long y2 = (long) (v1.y - v0.y) << 8;
        // With corner 0 as origin, the point equals a times edge 0-1 plus b times edge 1-2. alpha
        // is the cross product of those two edges. The cross product of the point with edge 0-1
        // gives b times alpha, and that of edge 1-2 with the point gives a times alpha, so beta /
        // alpha is the height step above corner 0.
        long alpha = x1 * y2 - y1 * x2;
        long z0 = (long) v0.z << 8;
        // Corners that are collinear in x and y give alpha 0, and the result is corner 0's height.
        if (alpha != 0) {
            long beta = ((long) (v2.z - v1.z) << 8)
                    * (x0 * y2 - y0 * x2)
                    + ((long) (v1.z - v0.z) << 8)
                    * (y0 * x1 - x0 * y1);
            z0 += (long) (int) (beta / alpha);
        }
        // The result is in local units (vertex z times 256); callers pass it to decodeZ.
        return (int) z0;
    }

    /**
     * Linear search in which the first triangle that passes all three edge tests wins. state.triangle
     * gets its index, or stays -1 if no triangle contains the point. On a hit, state.x,
     * state.y and state.height receive the decoded x, y and height.
     */
    private void findTriangle(int x, int y, SurfacePoint state) {
        boolean reversed = false;
        state.triangle = -1;
        for (int i = 0; i < triangleCount; i++) {
            Triangle tri = triangles[i];
            int j = 0;
            do {
                if (j >= 3) {
                    break;
                }
                int k;
                if (j < 2) {
                    k = j + 1;
                } else {
                    k = 0;
                }
                Vertex v1;
                Vertex v0;
                reversed = false;
                // Swapping the endpoints negates k0 exactly, and the flipped test then rejects a
                // k0 of 0. A point lying exactly on a marked edge's line therefore counts as
                // outside, while one on an unmarked edge counts as inside.
                if (tri.vertexIndices[j] < 0) {
                    v0 = vertices[(tri.vertexIndices[k] & 32767)];
                    v1 = vertices[(tri.vertexIndices[j] & 32767)];
                    reversed = true;
                } else {
                    v0 = vertices[(tri.vertexIndices[j] & 32767)];
                    v1 = vertices[(tri.vertexIndices[k] & 32767)];
                }
                // side of the edge the point lies on
                long k0 = (x - ((long) v0.x << 8))
                        * ((long) (v1.y - v0.y) << 8)
                        + (y - ((long) v0.y << 8)) * ((long) (v0.x - v1.x) << 8);
                if ((!reversed || k0 <= 0) && (reversed || k0 > 0)) {
                    break;
                }
                j++;
            } while (true);
            // j reaches 3 only when all three edge tests passed without a break.
            if (j == 3) {
                state.triangle = ((short) i);
                state.x = decodeX(x);
                state.y = decodeY(y);
                state.height = decodeZ(interpolateHeight(i, x, y));
                return;
            }
        }
    }

    /**
     * Recomputes the height in the stored triangle from the world x and y, without checking that
     * the point still lies inside it; a state with no triangle is left unchanged.
     */
    final void updateHeight(SurfacePoint state) {
        if (state.triangle != -1) {
            state.height = decodeZ(interpolateHeight(state.triangle, encodeX(state.x), encodeY(state.y)));
        }
    }

    /**
     * Moves from the position held in state toward world point (x, y) across the mesh. The local
     * start coordinates are kept in state.x and state.y because the cancelled-move path
     * restores them.
     */
    final void slideAlongSurface(int x, int y, SurfacePoint state) {
        int tx = encodeX(state.x);
        int ty = encodeY(state.y);
        state.x = tx;
        state.y = ty;
        // The target in local units; this is the point that moves when an edge blocks.
        int nx = encodeX(x);
        int ny = encodeY(y);
        // lastIndex is the triangle last entered from, equal to the current one until a neighbour
        // is crossed; edge is the edge last projected onto, or -1.
        int lastIndex = state.triangle;
        int edge = -1;
        int i = 0;
        // Allows at most seven passes, each of which either crosses into a neighbour or projects
        // the target. When they run out, findTriangle takes over at the current target.
        while ((i <= 6) && (state.triangle != -1)) {
            Triangle tri = triangles[state.triangle];
            int j = 0;
            while (j < 3) {
                int k;
                if (j < 2) {
                    k = j + 1;
                } else {
                    k = 0;
                }
                Vertex v1, v2;
                boolean bit = false;
                if (tri.vertexIndices[j] < 0) {
                    v1 = vertices[(tri.vertexIndices[k] & 32767)];
                    v2 = vertices[(tri.vertexIndices[j] & 32767)];
                    bit = true;
                } else {
                    v1 = vertices[(tri.vertexIndices[j] & 32767)];
                    v2 = vertices[(tri.vertexIndices[k] & 32767)];
                }
                // This is the same side test as findTriangle, applied to the target; the branch
                // means the target lies outside this edge.
                long k0 = (nx - ((long) v1.x << 8))
                        * ((long) (v2.y - v1.y) << 8)
                        + (ny - ((long) v1.y << 8))
                        * ((long) (v1.x - v2.x) << 8);
                if ((bit && k0 <= 0) || (!bit && k0 > 0)) {
                    // does the move from the start point cross this edge?
                    int dy = ny - ty;
                    int dx = tx - nx;
                    long k1 = (long) ((v1.x << 8) - tx) * dy
                            + (long) ((v1.y << 8) - ty) * dx;
                    long k2 = (long) ((v2.x << 8) - tx) * dy
                            + (long) ((v2.y << 8) - ty) * dx;
                    long k3 = (tx - ((long) v1.x << 8))
                            * ((long) (v2.y - v1.y) << 8)
                            + (ty - ((long) v1.y << 8))
                            * ((long) (v1.x - v2.x) << 8);
                    // k3 places the start on the inner or outer side of the edge, and k1 and k2
                    // place the edge's endpoints on either side of the line from start to target.
                    // The edge is skipped only when the start is inside and the endpoints are not
                    // split in the required order, so a start already outside always counts as a
                    // crossing.
                    if (bit) {
                        if ((k1 > 0 || k2 <= 0) && k3 > 0) {
                            j++;
                            continue;
                        }
                    } else if ((k1 <= 0 || k2 > 0) && k3 <= 0) {
                        j++;
                        continue;
                    }
                    int nextIndex = tri.neighbors[j];
                    // Triangle flags are tested against flagMask. load sets it to -1, so any neighbour
                    // with non-zero flags can be entered; a negative neighbour index means no
                    // neighbour.
                    if (nextIndex >= 0 && (triangles[nextIndex].flags & flagMask) != 0) {
                        // Entering the neighbour clears edge; the next pass rescans from that
                        // triangle.
                        lastIndex = state.triangle;
                        state.triangle = ((short) nextIndex);
                        edge = -1;
                        break;
                    }
                    // Meeting the same edge again in the same triangle after projecting onto it is
                    // passed over, and the scan goes on to the next edge.
                    if ((edge != j) || (lastIndex != state.triangle)) {
                        if (edge == -1 || lastIndex != state.triangle) {
                            // push the target point back onto the blocking edge
                            long ex = (long) (v2.x - v1.x) << 8;
                            long ey = (long) (v2.y - v1.y) << 8;
                            // projectedNX is the target's offset along the edge normal (ey, -ex)
                            // times 5, and quad is the squared normal length times 4, so the
                            // target moves 5/4 of its distance back across the edge line. Example:
                            // with ex 256 and ey 0 and a target 1024 off the line, projectedNX >>
                            // 16 is -20 and quad >> 16 is 4, so ny moves by 256 * -20 / 4 = -1280.
                            long projectedNX = (ey * (nx - (v1.x << 8)) - ex * (ny - (v1.y << 8))) * 5L;
                            long quad = (ey * ey + ex * ex) * 4L;
                            int scalar = (int) (ey * (projectedNX >> 16) / (quad >> 16));
                            nx -= scalar;
                            scalar = (int) (ex * (projectedNX >> 16) / (quad >> 16));
                            ny += scalar;
                            edge = j;
                            break;
                        }
                        // blocked by a second edge: stay at the start point
                        nx = state.x;
                        ny = state.y;
                        j = 3;
                        break;
                    } else {
                        edge = j;
                    }
                }
                ++j;
            }
            // j is 3 when no edge stopped the scan or the move was cancelled; the decoded target
            // and its height are then stored.
            if (j == 3) {
                if (state.triangle >= 0) {
                    state.x = decodeX(nx);
                    state.y = decodeY(ny);
                    state.height = decodeZ(interpolateHeight(state.triangle, nx, ny));
                }
                return;
            }
            i++;
        }
        // Reached when the start triangle was -1 or seven passes did not settle; findTriangle then
        // searches the whole mesh at the target.
        findTriangle(nx, ny, state);
        // Found nowhere: the start point goes back to world units.
        if (state.triangle == -1) {
            state.x = decodeX(state.x);
            state.y = decodeY(state.y);
        }
    }
}
