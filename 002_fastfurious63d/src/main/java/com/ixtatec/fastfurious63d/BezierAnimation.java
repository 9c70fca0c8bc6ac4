/*
 * Loads keyframed curve data for a set of animated objects from one resource chunk and samples it
 * by time. The constructor calls load, which reads a header of flags, rate and object count, then
 * for each object six channels of keys and Bezier handles, or seven when the object id is 0xff,
 * converting every stored time to milliseconds as it reads. evaluate maps an object index, channel
 * index and millisecond time to a value using the channel's keys and the two handles between each
 * pair of keys. The owner keeps the read position, so the read order in load must match the data
 * layout exactly.
 */
package com.ixtatec.fastfurious63d;

final class BezierAnimation {
    public BezierAnimation(GameCanvas owner,int res) {
        this.owner = owner;
        objectCount = 0;
        objects = null;
        flags  = 0;
        load(res);
    }

    /**
     * Tests bits of the flags word read by load, which itself only logs bits 1 and 2.
     */
    final boolean hasFlag(int nFlag) { return ((flags & nFlag) != 0); }

    private void load(int nRes) {
        System.out.println("loading bez data: " + nRes);
        // The returned index is the handle passed to every read call below; the item is closed by
        // resource id once all reads are done.
        int idx0 = owner.openChunkItem(nRes);
        flags = owner.readChar(idx0);
        
        if((flags & 1) != 0)
            System.out.println("\tSNAP TO GROUND");
        
        if((flags & 2) != 0)
            System.out.println("\tSNAP TO SPLINE ON");
        
        // rate sets frameMs = 1000 / rate with integer division, so a rate of 30 gives 33 ms.
        rate = owner.readChar(idx0);
        
        objectCount = owner.readChar(idx0);
            
        objects    = new ObjectTrack[objectCount];
        // maxTime gathers the latest key time over every channel of every object.
        maxTime    = 0;
        // A rate of 0 throws ArithmeticException here.
        frameMs    = 1000/rate;
        
        System.out.println("obj count: " + objectCount);
        
        for(int i=0; i<objectCount; ++i) {            
            // A new ObjectTrack must already hold channel objects, because the loop below sets
            // fields on channels[k] without creating them.
            objects[i] = new ObjectTrack();
            
            objects[i].id       = owner.readChar(idx0);
            
            System.out.println("obj[" + i + "] id: " + objects[i].id);
            
            int trackCount = 6;
            
            // An object whose id is 0xff reads a seventh channel, index 6; other objects fill only
            // channels 0 to 5.
            if(objects[i].id == 0xff)
                trackCount = 7;

            for(int k=0; k<trackCount; ++k) {
                // read in keyframes
                objects[i].channels[k].keyCount = owner.readShort(idx0);
                // A channel with no keys keeps keys null, and evaluate returns 0 for it.
                if(objects[i].channels[k].keyCount == 0x0) {
                    objects[i].channels[k].keys = null;
                } else {                        
                    objects[i].channels[k].keys = new CurvePoint[objects[i].channels[k].keyCount];

                    for(int l=0; l<objects[i].channels[k].keyCount; ++l) {
                        // Stored times count 1/32 of a frame. At a rate of 25, frameMs is
                        // 40, and a stored 64 becomes 80 ms.
                        int time  = (owner.readShort(idx0)*frameMs) >> 5;
                        int value = owner.readInt(idx0);                        

                        objects[i].channels[k].keys[l] = new CurvePoint(time,value);
                    }

                    // Keys are read in stored order and the search in evaluate needs them rising
                    // in time, so the last key is the channel's latest.
                    if(maxTime < objects[i].channels[k].keys[objects[i].channels[k].keyCount - 1].time)
                        maxTime = objects[i].channels[k].keys[objects[i].channels[k].keyCount - 1].time;
                }

                // read in handles
                objects[i].channels[k].controlPointCount = owner.readShort(idx0);
                
                // Handles are optional; when present there are two per gap between keys, so 4 keys
                // need 6 handles, and the segment starting at key i uses handles 2i and 2i+1.
                if(objects[i].channels[k].controlPointCount == 0x0) {
                    objects[i].channels[k].controlPoints = null;
                } else {                        
                    GameCanvas.assertTrue(objects[i].channels[k].controlPointCount == (objects[i].channels[k].keyCount - 1) << 1,
                        "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp",104,owner);

                    objects[i].channels[k].controlPoints = new CurvePoint[objects[i].channels[k].controlPointCount];

                    for(int l=0; l<objects[i].channels[k].controlPointCount; ++l) {
                        // Handle times use the same 1/32-frame scaling as key times.
                        int time  = (owner.readShort(idx0)*frameMs) >> 5;
                        int value = owner.readInt(idx0);                        

                        objects[i].channels[k].controlPoints[l] = new CurvePoint(time,value);
                    }
                }                    
            }
        }

        System.out.println("done loading");
        owner.closeChunkItem(nRes);
    }

    final int getObjectCount() { return objectCount; }
    final int getObjectId(int bezObjIdx) { return objects[bezObjIdx].id; }
    /**
     * Samples channel k of object idx at nTime ms. Times up to the first key give its value and
     * times at or after the last key give the last value; any other time is evaluated on the
     * segment between keys i and i+1 with its two handles.
     */
    final int evaluate(final int idx,final int k,final int nTime) {
        final CurveChannel n = objects[idx].channels[k];
        if(n.keyCount == 0)return 0;

        if(nTime <= n.keys[0].time) {
            return n.keys[0].value;
        }

        // Finds the first key later than nTime. With keys at 0, 80 and 160 and nTime 100, i stops
        // at 2 and the decrement selects segment 1, from key 1 to key 2, with handles 2 and 3.
        int i = 1;
        for(;i<n.keyCount;++i) {
            if(nTime < n.keys[i].time)
                break;
        }
        
        if(i == n.keyCount)return n.keys[i-1].value;
        
        i--;
        
        CurvePoint[] kQ = new CurvePoint[4];
        
        kQ[0] = n.keys[i];

        kQ[1] = n.controlPoints[i << 1];
        kQ[2] = n.controlPoints[(i << 1) + 1];
        
        kQ[3] = n.keys[i+1];

        // A handle time of 0 marks a special segment by its value: 1 holds the start key's value
        // across the segment, and 0 draws a straight line between the two keys; any other value
        // fails the assertion and falls through.
        if(kQ[1].time == 0) {
            switch(kQ[1].value) {
                case 1:
                    return kQ[0].value;
                case 0:
                    return linearInterp(kQ[0],kQ[3],nTime);
                default:
                    GameCanvas.assertZero(0,"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp",281,owner);
                    break;
            }
        }
        
        // The second handle is checked the same way, so either handle can select a hold or a
        // straight segment.
        if(kQ[2].time == 0) {
            switch(kQ[2].value) {
                case 1:
                    return kQ[0].value;
                case 0:
                    return linearInterp(kQ[0],kQ[3],nTime);
                default:
                    GameCanvas.assertZero(0,"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp",291,owner);
                    break;
            }
        }
        
        {
            int time = nTime;
            
            CurvePoint ep0 = kQ[0];
            CurvePoint ep1 = kQ[1];
            CurvePoint ep2 = kQ[2];
            CurvePoint ep3 = kQ[3];

            GameCanvas.assertTrue(ep0.time < ep1.time,"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp",390,owner);
            GameCanvas.assertTrue(ep0.time < ep2.time,"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp",391,owner);
            GameCanvas.assertTrue(ep0.time < ep3.time,"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp",392,owner);

            GameCanvas.assertTrue(ep3.time > ep1.time,"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp",393,owner);
            GameCanvas.assertTrue(ep3.time > ep2.time,"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp",394,owner);

            // aPoint starts as the segment's two ends and is narrowed to curve points just below
            // and just above the target time.
            CurvePoint aPoint[] = new CurvePoint[2];

            aPoint[0] = new CurvePoint(ep0.time,ep0.value);
            aPoint[1] = new CurvePoint(ep3.time,ep3.value);

            CurvePoint out = new CurvePoint(0,0);

            // curve parameter t in 16.16 fixed point, narrowed by bisection
            long t0 = 0;
            long t1 = 0x10000;
            
            int j = 0;
            // Bisection stops once either bracket end is within half a frame of the target, or
            // after six halvings, which fix t to 1/64; at frameMs 40 the threshold is 20 ms.
            int nThresh = frameMs >> 1;
            for(;((time - aPoint[0].time) > nThresh) &&
                 ((aPoint[1].time - time) > nThresh) &&
                 (j < 6);++j) {
                
                long tP1 = t1 + t0;
                
                long t = tP1 >> 1;
                
                // These are the cubic Bernstein weights (1-t)^3, 3t(1-t)^2, 3t^2(1-t) and t^3 in
                // 16.16; at t = 0x8000 they come to 0x2000, 0x6000, 0x6000 and 0x2000, summing to
                // about 0x10000.
                long tSq    = t*t >> 16;
                long tInv   = 0x10000 - t;
                long tInvSq = tInv*tInv >> 16;

                long weight0 = tInv*tInvSq >> 16;
                long weight1 = 3*(t*tInvSq >> 16);
                long weight2 = 3*(tSq*tInv >> 16);
                long weight3 = tSq*t >> 16;
                
                // The curve point's time and value at t use the same four weights.
                long fiPx = (ep0.time*weight0 >> 16) + (ep1.time*weight1 >> 16) + (ep2.time*weight2 >> 16) + (ep3.time*weight3 >> 16);

                out.time = (int)fiPx;
                
                long fi0P0y = ep0.value*weight0 >> 16;
                long fi1P1y = ep1.value*weight1 >> 16;
                long fi2P2y = ep2.value*weight2 >> 16;
                long fi3P3y = ep3.value*weight3 >> 16;

                out.value = (int)(fi0P0y + fi1P1y + fi2P2y + fi3P3y);

                // A curve point earlier than the target becomes the lower bracket and t moves up;
                // otherwise it becomes the upper bracket.
                if(out.time < time) {
                    t0 = tP1 >> 1;

                    aPoint[0].time  = out.time;
                    aPoint[0].value = out.value;
                } else {
                    t1 = tP1 >> 1;

                    aPoint[1].time  = out.time;
                    aPoint[1].value = out.value;
                }
            }
            // The result is read off the straight line between the final brackets, so its accuracy
            // depends on how far they were narrowed.
            return linearInterp(aPoint[0],aPoint[1],time);
        }
    }
    final int getMaxTime() { return maxTime; }


    /**
     * Returns the value on the line through p0 and p1 at time, with the fraction in 16.16. From
     * (0,100) to (40,200) at time 10, fiT = 10*65536/40 = 16384 and 100*16384 >> 16 = 25, giving
     * 125; times outside the pair extend the same line.
     */
    private int linearInterp(CurvePoint p0,CurvePoint p1,int time) {
        GameCanvas.assertTrue(p0.time < p1.time,"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp",371,owner);
        
        int deltaTime = p1.time - p0.time;
        int currTime = time - p0.time;

        long fiT = (currTime << 16) / deltaTime;
        
        int deltaValue = p1.value - p0.value;
        
        return (int)(((deltaValue*fiT >> 16) + p0.value));
    }
    
    // reference
    private GameCanvas owner;

    // general
    private int flags;
    private int rate;
    /**
     * Milliseconds per frame, set by load; it scales all key times and sets the bisection
     * threshold.
     */
    private int frameMs;

    // objdata
    private int objectCount;
    /**
     * One track per object, indexed by the idx argument of evaluate and getObjectId.
     */
    private ObjectTrack[] objects;
    
    /**
     * Latest key time in ms across all channels, or 0 when no channel has keys.
     */
    private int maxTime;
}
