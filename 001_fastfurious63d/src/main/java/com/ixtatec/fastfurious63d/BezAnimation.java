/*
 * Loads keyframed curve data for a set of objects from a numbered chunk through GameCanvas and
 * evaluates it at a time in milliseconds. load reads flags, a rate and an object count, then for
 * each object an id and its channels, each stored as keys followed by segment control points.
 * Every stored time is converted to milliseconds on load, and the latest key time is kept in
 * maxTime. evaluate finds the segment around a time and returns a held, linear or cubic Bezier
 * value. cubicInterp bisects the curve through bezierPoint and finishes with linearInterp, all in
 * fixed point with 16 fraction bits.
 */
package com.ixtatec.fastfurious63d;

/**
 * Keyframe curves for a set of objects. Each channel holds keys (time in ms and value) and, for
 * each segment between keys, two Bezier control points in controlPoints.
 */
final class BezAnimation {

    GameCanvas game;

    public int flags;

    /**
     * frameMs is 1000 / rate in integer division, so a rate of 30 gives 33, and a zero rate makes
     * load throw ArithmeticException.
     */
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

        // Every read below passes the same base, so the order of the reads must follow the layout
        // of the data exactly.
        base = game.openChunkItem(lump);

        flags = game.readChar(base);
        if ((flags & 1) != 0) System.out.println("\tSNAP TO GROUND");
        if ((flags & 2) != 0) System.out.println("\tSNAP TO SPLINE ON");

        rate = game.readChar(base);
        objectCount = game.readChar(base);
        objects = new ObjectTrack[objectCount];

        maxTime = 0;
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

                objects[i].channels[k].keyCount = game.readShort(base);
                if (objects[i].channels[k].keyCount == 0) {
                    objects[i].channels[k].keys = null;
                } else {
                    objects[i].channels[k].keys = new CurvePoint[objects[i].channels[k].keyCount];

                    for (l = 0; l < objects[i].channels[k].keyCount; l++) {
                        int x, y;

                        x = game.readShort(base);
                        // Stored times count 1/32 of a frame: with frameMs 33, a stored 64 becomes
                        // 64 * 33 >> 5 = 66 ms.
                        x = (x * frameMs) >> 5;


                        y = game.readInt(base);

                        objects[i].channels[k].keys[l] = new CurvePoint(x, y);
                    }

                    // Only the last key is compared, so keys must come in rising time order, which
                    // evaluate's search also relies on.
                    if (maxTime < objects[i].channels[k].keys[objects[i].channels[k].keyCount - 1].time) {
                        maxTime = objects[i].channels[k].keys[objects[i].channels[k].keyCount - 1].time;
                    }
                }

                objects[i].channels[k].controlPointCount = game.readShort(base);
                if (objects[i].channels[k].controlPointCount == 0) {
                    objects[i].channels[k].controlPoints = null;
                } else {
                    // Each segment between two keys has two control points, so n keys carry 2(n -
                    // 1) of them, and evaluate reads entries 2i and 2i + 1 for segment i.
                    GameCanvas.assertTrue(objects[i].channels[k].controlPointCount == ((objects[i].channels[k].keyCount - 1) << 1), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 104, game);
                    objects[i].channels[k].controlPoints = new CurvePoint[objects[i].channels[k].controlPointCount];
                    for (l = 0; l < objects[i].channels[k].controlPointCount; l++) {
                        int x, y;

                        x = game.readShort(base);
                        x = (x * frameMs) >> 5;


                        y = game.readInt(base);

                        objects[i].channels[k].controlPoints[l] = new CurvePoint(x, y);
                    }

                }
            }
        }
        System.out.println("done loading");

        game.closeChunkItem(lump);
    }

    /**
     * Returns 0 for an empty channel, and clamps to the first or last key outside the key range.
     * With keys at 0 and 100 ms, time 100 runs the loop to i = 2, which equals keyCount, and
     * returns the last value. Time 50 breaks at i = 1 and is decremented to segment 0.
     */
    final int evaluate(int object, int channel, int time) {
        int i;
        CurveChannel c;
        CurvePoint p0, p1, p2, p3;

        c = objects[object].channels[channel];
        if (c.keyCount == 0) {
            return 0;
        }
        if (time <= c.keys[0].time) {
            return c.keys[0].value;
        }

        for (i = 1; i < c.keyCount; i++) {
            if (time < c.keys[i].time) {
                break;
            }
        }

        if (i == c.keyCount) {
            return c.keys[i - 1].value;
        }

        i--;

        p0 = c.keys[i];
        p1 = c.controlPoints[(i << 1) + 0];
        p2 = c.controlPoints[(i << 1) + 1];
        p3 = c.keys[i + 1];

        // A control time of 0 is a mode marker, not a point: value 0 interpolates linearly between
        // the keys, and value 1 holds the first key's value until the next key. Any other value
        // reaches assertZero and falls through.
        if (p1.time == 0) {
            switch (p1.value) {
                case 0: {
                    return linearInterp(p0, p3, time);
                }

                case 1: {
                    return p0.value;
                }
            }

            GameCanvas.assertZero(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 281, game);
        }

        if (p2.time == 0) {
            switch (p2.value) {
                case 0: {
                    return linearInterp(p0, p3, time);
                }

                case 1: {
                    return p0.value;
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
     * With p0 at (0, 100), p1 at (100, 300) and time 25, fraction is (25 << 16) / 100 = 16384, and
     * coeff is 200 * 16384 = 3276800. The result is (3276800 >> 16) + 100 = 150.
     */
    private int linearInterp(CurvePoint p0, CurvePoint p1, int time) {
        int total;
        int delta;
        long fraction;
        long coeff;

        // A zero span would divide by zero below, so the two points need strictly rising times.
        GameCanvas.assertTrue(p0.time < p1.time, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 371, game);

        total = p1.time - p0.time;
        delta = time - p0.time;
        fraction = (delta << 16) / total;

        coeff = (p1.value - p0.value) * fraction;

        return (int) ((coeff >> 16) + p0.value);
    }

    /**
     * Finds the curve point whose time matches the time argument by bisecting the curve parameter,
     * then interpolates linearly between the two bracketing points. The bisection assumes the
     * point's time rises with the parameter; the asserts keep both control times strictly between
     * the end keys.
     */
    private int cubicInterp(CurvePoint p0, CurvePoint p1, CurvePoint p2, CurvePoint p3, int time) {
        int i;
        int tolerance;
        long t0, t1, t2;
        CurvePoint b0, b1, m;

        GameCanvas.assertTrue(p0.time < p1.time, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 390, game);
        GameCanvas.assertTrue(p0.time < p2.time, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 391, game);
        GameCanvas.assertTrue(p0.time < p3.time, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 392, game);
        GameCanvas.assertTrue(p3.time > p1.time, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 393, game);
        GameCanvas.assertTrue(p3.time > p2.time, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 394, game);

        b0 = new CurvePoint(p0.time, p0.value);
        b1 = new CurvePoint(p3.time, p3.value);
        m = new CurvePoint(0, 0);

        // The Bezier parameter runs from 0 to 0x10000, which is 1.0 in 16.16. b0 and b1 start at
        // the segment's end keys.
        t1 = 0x00010000;
        t0 = 0;

        // With frameMs 33 the search stops once the time is within 16 ms of a bound. The cap of 6
        // halvings narrows the parameter to 1/64 of the segment at most.
        tolerance = frameMs >> 1;

        // bisect the curve parameter until the time lies within half a frame of either bound
        for (i = 0; (time - b0.time) > tolerance && (b1.time - time) > tolerance && i < 6; i++) {
            t2 = (t0 + t1) >> 1;

            bezierPoint(p0, p1, p2, p3, m, t2);

            // Moving the bound that lies on the target's side keeps b0.time < time <= b1.time, so
            // the final linearInterp interpolates and never extrapolates.
            if (m.time < time) {
                b0.time = m.time;
                b0.value = m.value;
                t0 = t2;
            } else {
                b1.time = m.time;
                b1.value = m.value;
                t1 = t2;
            }
        }

        return linearInterp(b0, b1, time);
    }

    /**
     * Evaluates the cubic Bezier into p at a 16.16 parameter with the weights (1-t)^3, 3t(1-t)^2,
     * 3t^2(1-t) and t^3. At time 0x8000 the weights are 0x2000, 0x6000, 0x6000 and 0x2000, which
     * are 1/8, 3/8, 3/8 and 1/8. The int coordinates multiply long weights, so the products are
     * formed in 64 bits.
     */
    private static void bezierPoint(CurvePoint p0, CurvePoint p1, CurvePoint p2, CurvePoint p3, CurvePoint p, long time) {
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

        p.time = (int) (((p0.time * span0) >> 16)
                + ((p1.time * span1) >> 16)
                + ((p2.time * span2) >> 16)
                + ((p3.time * span3) >> 16));

        p.value = (int) (((p0.value * span0) >> 16)
                + ((p1.value * span1) >> 16)
                + ((p2.value * span2) >> 16)
                + ((p3.value * span3) >> 16));
    }
}
