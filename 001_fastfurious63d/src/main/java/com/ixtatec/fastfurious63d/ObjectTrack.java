package com.ixtatec.fastfurious63d;

/**
 * One animated object of a BezAnimation: its id (255 is the camera) and its seven curve channels,
 * built up front so the loader can fill each channel's counts, keys and control points at once.
 */
final class ObjectTrack
{
    public int id;
    public CurveChannel channels[] = new CurveChannel[7];

    public ObjectTrack()
    {
        for (int i = 0; i < channels.length; i++)
            channels[i] = new CurveChannel();
    }
}
