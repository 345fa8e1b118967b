/*
 * Holds device capabilities: version, ROM size, layer and block limits, work area as a float size
 * and in pixels, and mm per pixel.
 */
package com.jalmeno.device.classes;

import android.util.Size;
import android.util.SizeF;

import com.jalmeno.classes.Ver;

public class NejeInfo {
    public boolean update;

    public Ver ver;
    public int romSize;
    public int maxLayerVer;
    public int maxBlocks;
    public SizeF workArea;
    public Size sizeInPixel;
    public float mmPerPixel;
}
