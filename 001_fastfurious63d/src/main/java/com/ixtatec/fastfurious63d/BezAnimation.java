package com.ixtatec.fastfurious63d;

/**
 * Keyframe curves for a set of objects. Each channel holds keys in points (column is the time in
 * ms, row is the value) and, for each segment between keys, two Bezier control points in
 * altPoints.
 */
final class BezAnimation {

    GameCanvas game;

    public int flags;

    private int rate;
    private int frameMs;
    private int objectCount;
    private ObjectTrack[] objects;

    private int maxTime;

    public BezAnimation(GameCanvas parent, int lump) {
        game = parent;
        flags = 0;
        objectCount = 0;
        objects = null;

        load(lump);
    }

    final boolean hasFlag(int flag) {
        if ((flags & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private void load(int lump) {
        int base;
        int i, j, k;

        System.out.println("loading bez data: " + lump);

        base = game.readWord(lump);

        flags = game.readChar(base);
        if ((flags & 1) != 0) System.out.println("\tSNAP TO GROUND");
        if ((flags & 2) != 0) System.out.println("\tSNAP TO SPLINE ON");

        rate = game.readChar(base);
        objectCount = game.readChar(base);
        objects = new ObjectTrack[objectCount];

        maxTime = 0;
        // rate 0 would make this division throw. With rate 30, frameMs is 33.
        frameMs = 1000 / rate;

        System.out.println("obj count: " + objectCount);

        for (i = 0; i < objectCount; i++) {
            objects[i] = new ObjectTrack();

            // object index
            objects[i].id = game.readChar(base);

            System.out.println("obj[" + i + "] id: " + objects[i].id);

            // transform channels: 6, or 7 when the id is 255
            j = 6;
            if (objects[i].id == 255) j = 7;

            for (k = 0; k < j; k++) {
                int l;

                objects[i].channels[k].pointCount = game.readShort(base);
                if (objects[i].channels[k].pointCount == 0) {
                    objects[i].channels[k].points = null;
                } else {
                    objects[i].channels[k].points = new IntPair[objects[i].channels[k].pointCount];

                    for (l = 0; l < objects[i].channels[k].pointCount; l++) {
                        int x, y;

                        x = game.readShort(base);
                        // Stored times are in 1/32 of a frame. With frameMs 33, a stored 96
                        // becomes 96 * 33 >> 5 = 99 ms.
                        x = (x * frameMs) >> 5;


                        y = game.readInt2(base);

                        objects[i].channels[k].points[l] = new IntPair(x, y);
                    }

                    // Only the last key is checked, so keys must be in ascending time order.
                    if (maxTime < objects[i].channels[k].points[objects[i].channels[k].pointCount - 1].column) {
                        maxTime = objects[i].channels[k].points[objects[i].channels[k].pointCount - 1].column;
                    }
                }

                objects[i].channels[k].altPointCount = game.readShort(base);
                if (objects[i].channels[k].altPointCount == 0) {
                    objects[i].channels[k].altPoints = null;
                } else {
                    // Each segment has exactly two control points, so 4 keys need 6.
                    GameCanvas.assertTrue(objects[i].channels[k].altPointCount == ((objects[i].channels[k].pointCount - 1) << 1), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 104, game);
                    objects[i].channels[k].altPoints = new IntPair[objects[i].channels[k].altPointCount];
                    for (l = 0; l < objects[i].channels[k].altPointCount; l++) {
                        int x, y;

                        x = game.readShort(base);
                        x = (x * frameMs) >> 5;


                        y = game.readInt2(base);

                        objects[i].channels[k].altPoints[l] = new IntPair(x, y);
                    }

                }
            }
        }
        System.out.println("done loading");

        game.seek(lump);
    }

    /**
     * Returns the channel value at time, in ms. An empty channel gives 0. Times at or before the
     * first key, or at or after the last key, clamp to that key's value.
     */
    final int evaluate(int object, int channel, int time) {
        int i;
        ShapeData c;
        IntPair p0, p1, p2, p3;

        c = objects[object].channels[channel];
        if (c.pointCount == 0) {
            return 0;
        }
        if (time <= c.points[0].column) {
            return c.points[0].row;
        }

        // Stops at the first key later than time, so the segment used runs from key i-1 to key i.
        for (i = 1; i < c.pointCount; i++) {
            if (time < c.points[i].column) {
                break;
            }
        }

        if (i == c.pointCount) {
            return c.points[i - 1].row;
        }

        i--;

        p0 = c.points[i];
        p1 = c.altPoints[(i << 1) + 0];
        p2 = c.altPoints[(i << 1) + 1];
        p3 = c.points[i + 1];

        // A control point with column 0 marks the segment type. Row 0 interpolates linearly and
        // row 1 holds the start value. Any other row reaches the assertion and then falls through
        // to the next check.
        if (p1.column == 0) {
            switch (p1.row) {
                case 0: {
                    return linearInterp(p0, p3, time);
                }

                case 1: {
                    return p0.row;
                }
            }

            GameCanvas.assertZero(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 281, game);
        }

        if (p2.column == 0) {
            switch (p2.row) {
                case 0: {
                    return linearInterp(p0, p3, time);
                }

                case 1: {
                    return p0.row;
                }
            }

            GameCanvas.assertZero(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 291, game);
        }

        return cubicInterp(p0, p1, p2, p3, time);
    }

    final int getObjectId(int object) {
        return objects[object].id;
    }

    final int getMaxTime() {
        return maxTime;
    }

    final int getObjectCount() {
        return objectCount;
    }

    /**
     * Linear interpolation in 16.16 fixed point. For p0 (0,100), p1 (100,300) and time 25,
     * fraction is 16384, coeff is 3276800, and the result is 50 + 100 = 150.
     */
    private int linearInterp(IntPair p0, IntPair p1, int time) {
        int total;
        int delta;
        long fraction;
        long coeff;

        // Strictly increasing times keep total above zero for the division.
        GameCanvas.assertTrue(p0.column < p1.column, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 371, game);

        total = p1.column - p0.column;
        delta = time - p0.column;
        fraction = (delta << 16) / total;

        coeff = (p1.row - p0.row) * fraction;

        return (int) ((coeff >> 16) + p0.row);
    }

    /**
     * Finds the curve point whose column matches time by bisecting the curve parameter, then
     * interpolates linearly between the two bracketing points. The bisection assumes column rises
     * with the parameter; the asserts keep both control times strictly between the end keys.
     */
    private int cubicInterp(IntPair p0, IntPair p1, IntPair p2, IntPair p3, int time) {
        int i;
        int tolerance;
        long t0, t1, t2;
        IntPair b0, b1, m;

        GameCanvas.assertTrue(p0.column < p1.column, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 390, game);
        GameCanvas.assertTrue(p0.column < p2.column, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 391, game);
        GameCanvas.assertTrue(p0.column < p3.column, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 392, game);
        GameCanvas.assertTrue(p3.column > p1.column, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 393, game);
        GameCanvas.assertTrue(p3.column > p2.column, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 394, game);

        b0 = new IntPair(p0.column, p0.row);
        b1 = new IntPair(p3.column, p3.row);
        m = new IntPair(0, 0);

        t1 = 0x00010000;
        t0 = 0;

        // With frameMs 33, a bracket within 16 ms of time is close enough.
        tolerance = frameMs >> 1;

        // bisect the curve parameter until the time lies within half a frame of either bound
        for (i = 0; (time - b0.column) > tolerance && (b1.column - time) > tolerance && i < 6; i++) {
            // At most six halvings, which narrows the parameter range to 1/64 of the segment.
            t2 = (t0 + t1) >> 1;

            bezierPoint(p0, p1, p2, p3, m, t2);

            if (m.column < time) {
                b0.column = m.column;
                b0.row = m.row;
                t0 = t2;
            } else {
                b1.column = m.column;
                b1.row = m.row;
                t1 = t2;
            }
        }

        return linearInterp(b0, b1, time);
    }

    /**
     * Cubic Bezier point at parameter time in 16.16, where 0x10000 is 1. At 0x8000 the weights are
     * 0x2000, 0x6000, 0x6000 and 0x2000, which sum to 0x10000.
     */
    private static void bezierPoint(IntPair p0, IntPair p1, IntPair p2, IntPair p3, IntPair p, long time) {
        long time2;
        long time3;
        long t;
        long t2;
        long t3;
        long span0, span1, span2, span3;

        time2 = (time * time) >> 16;
        time3 = (time2 * time) >> 16;

        t = 0x00010000 - time;
        t2 = (t * t) >> 16;
        t3 = (t2 * t) >> 16;

        span3 = (time3);
        span2 = (3 * ((t * time2) >> 16));
        span1 = (3 * ((time * t2) >> 16));
        span0 = (t3);

        p.column = (int) (((p0.column * span0) >> 16)
                + ((p1.column * span1) >> 16)
                + ((p2.column * span2) >> 16)
                + ((p3.column * span3) >> 16));

        p.row = (int) (((p0.row * span0) >> 16)
                + ((p1.row * span1) >> 16)
                + ((p2.row * span2) >> 16)
                + ((p3.row * span3) >> 16));
    }
}
