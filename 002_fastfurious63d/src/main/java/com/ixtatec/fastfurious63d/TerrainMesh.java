/*
 * Keeps a point on a triangle mesh as it moves in the plane and gives its height there. World
 * coordinates go through the encode functions, which subtract an offset and then shift, into mesh
 * units in which a vertex coordinate times 256 lines up with encoded values, and come back out
 * through the decode functions. slideAlongSurface walks the point from its current triangle toward
 * a target, crossing into neighbours whose flags share a bit with flagMask and sliding the target
 * along blocking edges, and falls back to scanning every triangle when the walk finds no place.
 * Heights come from the plane through a triangle's three vertices.
 */
package com.ixtatec.fastfurious63d;

final class TerrainMesh {
    /**
     * A negative shift shifts right instead of left. The encode forms invert these, apart
     * from any bits lost to the shift.
     */
    private int   decodeX(final int x) { return shift >= 0 ? (x << shift) + offsetX : (x >> -shift) + offsetX; }
    /**
     * With shift 2 and offsetX 100, decodeX(10) is 140 and encodeX(140) is 10; with shift -1,
     * decodeX(10) is 105 and encodeX(105) is 10.
     */
    private int encodeX(final int x) { return shift >= 0 ? (x - offsetX) >> shift : (x - offsetX) << -shift; }
    private int   decodeY(final int y) { return shift >= 0 ? (y << shift) + offsetY : (y >> -shift) + offsetY; }
    private int encodeY(final int y) { return shift >= 0 ? (y - offsetY) >> shift : (y - offsetY) << -shift; }
    private int   decodeZ(final int z) { return shift >= 0 ? (z << shift) + offsetZ : (z >> -shift) + offsetZ; }

    /**
     * Writes the point as a + s(b-a) + t(c-b) and returns a.z + s(b.z-a.z) + t(c.z-b.z) in z units
     * times 256, with s = pmCross/area and t = pqCross/area by Cramer's rule. A point at vertex b
     * gives s = 1 and t = 0, so the result is b.z times 256. The top index bit is masked off
     * because it only marks edge direction.
     */
    private int interpolateHeight(final int ti,final int x,final int y) {
        final CollisionMesh.Triangle t = triangles[ti];

        final CollisionMesh.Vertex a = vertices[t.vertexIndices[0] & 0x7FFF];
        final CollisionMesh.Vertex b = vertices[t.vertexIndices[1] & 0x7FFF];
        final CollisionMesh.Vertex c = vertices[t.vertexIndices[2] & 0x7FFF];

        final long qx = (x - ((long)a.x << 8));
        final long qy = (y - ((long)a.y << 8));

        final long m0 = ((long)(c.x - b.x) << 8);
        final long n0 = ((long)(c.y - b.y) << 8);

        final long u0 = ((long)(b.x - a.x) << 8);
        final long v0 = ((long)(b.y - a.y) << 8);

        final long area = m0*v0 - n0*u0;

        long result = ((long)a.z << 8);

        // A triangle of zero area in the plane has no slope to use, so the height stays at vertex
        // a.
        if(area != 0){
            long pqCross = qx*v0 - qy*u0;
            long pmCross = qy*m0 - qx*n0;

            long b0 = ((long)(b.z - a.z) << 8);
            long b1 = ((long)(c.z - b.z) << 8);

            result += ((b1*pqCross + b0*pmCross) / area);
        }
        return (int)result;
    }

    final void updateHeight(final SurfacePoint p) {
        // A point off the mesh (gear -1) keeps its old height.
        if(p.triangle != -1)
            p.height = decodeZ(interpolateHeight(p.triangle,encodeX(p.x),encodeY(p.y)));
    }

    /**
     * nX, nY is the target in world units and p the moving point with its triangle index. p's
     * coordinates are switched to mesh units for the walk, and every exit path writes them back in
     * world units.
     */
    final void slideAlongSurface(int nX,int nY,final SurfacePoint p) {
        p.x = encodeX(p.x);
        p.y = encodeY(p.y);
        nX = encodeX(nX);
        nY = encodeY(nY);

        int clampedEdge = -1;
        // previousTriangle and clampedEdge let a second blocking edge in the same triangle be
        // recognised as a corner.
        short previousTriangle = p.triangle;

        boolean isFound = false;

        int iP=0,i=0;
        // At most seven passes; each pass moves to a neighbour, slides the target once, or ends
        // with the target inside. A start with triangle -1 skips the walk and goes to the full
        // scan.
        for(int nIter = 0; (nIter <= 6)&&(p.triangle != -1); ++nIter) {
            final CollisionMesh.Triangle pT0 = triangles[p.triangle];
            for(i=0;i<3;++i) {
                iP = i < 2 ? i + 1 : 0;

                CollisionMesh.Vertex e0;
                CollisionMesh.Vertex e1;

                boolean isST = false;

                // A negative vertex index swaps the edge's ends and flips the sign test below, so
                // inside is found the same way for either edge direction.
                if(pT0.vertexIndices[i] < 0) {
                    e0 = vertices[pT0.vertexIndices[iP] & 0x7FFF];
                    e1 = vertices[pT0.vertexIndices[i] & 0x7FFF];
                    isST = true;
                } else {
                    e0 = vertices[pT0.vertexIndices[i] & 0x7FFF];
                    e1 = vertices[pT0.vertexIndices[iP] & 0x7FFF];
                } 
                // r0 is the cross product that gives the target's side of the edge; the condition
                // below holds when the target lies outside this edge.
                long r0 = 
                            (nX - ((long)e0.x << 8))*((long)(e1.y - e0.y) << 8)
                            + (nY - ((long)e0.y << 8))*((long)(e0.x - e1.x) << 8);
                

                if(((isST) && (r0 <= 0)) || ((!isST) && (r0 > 0))){
                    final int oP0y = nY - p.y;
                    final int oP0x = p.x - nX;

                    // d0 and d1 give each edge end's side of the move line, and d2 gives the start
                    // point's side of the edge; bolIsPaU holds when the move crosses this edge
                    // between its ends or the start is already outside it.
                    final long d0 = ((long)((e0.x << 8) - p.x)*oP0y + (long)((e0.y << 8) - p.y)*oP0x);
                    final long d1 = ((long)((e1.x << 8) - p.x)*oP0y + (long)((e1.y << 8) - p.y)*oP0x);
                    final long d2 = (p.x - ((long)e0.x << 8))*((long)(e1.y - e0.y) << 8)
                                                                     + (p.y - ((long)e0.y << 8))*((long)(e0.x - e1.x) << 8); 
                    final boolean bolIsPaU;
                    if(isST)
                        bolIsPaU = (((d0 <= 0) && (d1 > 0)) || (d2 <= 0));
                    else
                        bolIsPaU = (((d0 > 0) && (d1 <= 0)) || (d2 > 0));

                    if(bolIsPaU) {
                        final short nNC = pT0.neighbors[i];
                        // The walk enters only an existing neighbour whose flags share a bit with
                        // flagMask; any other edge blocks.
                        if((nNC >= 0) && ((triangles[nNC].flags & flagMask) != 0)) {
                            previousTriangle = p.triangle;
                            p.triangle = nNC;
                            clampedEdge = -1;
                            break;
                        } else if((clampedEdge != i) || (previousTriangle != p.triangle)) {
                            // A different blocking edge in the same triangle means a corner, so
                            // the point stays where it is.
                            if((clampedEdge != -1) && (previousTriangle == p.triangle)) {
                                nX = p.x;
                                nY = p.y;

                                isFound = true;
                                i = 3;
                                break;
                            }

                            // slide the target point along the blocking edge
                            final long ex = ((long)(e1.x - e0.x) << 8);
                            final long ey = ((long)(e1.y - e0.y) << 8);
                            // sf / lenSq is about 1.25 times the cross product over the squared
                            // edge length, so the target moves along the edge normal by 5/4 of its
                            // distance outside the line, ending about a quarter of that distance
                            // on the inner side.
                            final long sf = (5L*(ey*(nX - (e0.x << 8)) - ex*(nY - (e0.y << 8)))) >> 16;
                            final long lenSq = ((ex*ex + ey*ey) << 2) >> 16;

                            nX -= (int)((ey*sf) / lenSq);
                            nY += (int)((ex*sf) / lenSq);
                            
                            clampedEdge = i;
                            break;           
                        }

                        // This edge was already used for sliding in this triangle, so it is only
                        // noted and the remaining edges are checked.
                        clampedEdge = i;
                    }
                }
            }
            // Either all three edge tests passed or a corner stopped the move, so the target is
            // final.
            if(i == 3) {
                isFound = true;
                break;
            }
        }

        if(isFound) {
            if(p.triangle >= 0) {
                p.x = decodeX(nX);
                p.y = decodeY(nY);

                p.height = decodeZ(interpolateHeight(p.triangle,nX,nY));
            }
        } else {
            p.triangle = -1;

            // The fallback scan ignores flagMask and takes the first triangle that contains the
            // target. If none does, gear stays -1 and the start point goes back to screen units.
            for(int iT=0; iT<triangleCount; ++iT) {        
                final CollisionMesh.Triangle t = triangles[iT];
                CollisionMesh.Vertex e0;
                CollisionMesh.Vertex e1;

                for(i=0; i<3; ++i) {
                    iP = i < 2 ? i + 1 : 0;

                    boolean isST = false;

                    if(t.vertexIndices[i] < 0) {
                        e0 = vertices[t.vertexIndices[iP] & 0x7FFF];
                        e1 = vertices[t.vertexIndices[i] & 0x7FFF];
                        isST = true;
                    } else {
                        e0 = vertices[t.vertexIndices[i] & 0x7FFF];
                        e1 = vertices[t.vertexIndices[iP] & 0x7FFF];
                    }

                    long r0 = 
                                (nX - ((long)e0.x << 8))*((long)(e1.y - e0.y) << 8)
                                + (nY - ((long)e0.y << 8))*((long)(e0.x - e1.x) << 8);

                    final boolean bolIsPaU;
                    if(isST)
                        bolIsPaU = (r0 <= 0);
                    else
                        bolIsPaU = (r0 > 0);

                    if(bolIsPaU) break;
                }

                // No edge put the target outside, so this triangle contains it.
                if(i == 3) {
                    p.triangle = (short)iT;
                    p.x = decodeX(nX);
                    p.y = decodeY(nY);

                    p.height = decodeZ(interpolateHeight(iT,nX,nY));
                    break;
                }
            }
            if(p.triangle == -1) {
                p.x = decodeX(p.x);
                p.y = decodeY(p.y);
            }
        }
    }

    // data
    public boolean        enabled;
    CollisionMesh.Vertex[]     vertices;
    CollisionMesh.Triangle[]  triangles;
    int          polyCount;
    /**
     * Power-of-two scale between world and mesh units; a negative value scales the other way.
     */
    int         shift;
    /**
     * Number of triangles the fallback scan checks.
     */
    int    triangleCount;
    /**
     * Bits that a neighbouring triangle's flags must share for the walk to enter it.
     */
    int flagMask;
    int           offsetX;
    int           offsetY;
    int           offsetZ;
}
