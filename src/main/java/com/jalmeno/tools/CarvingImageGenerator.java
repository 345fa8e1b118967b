/*
 * Draws laser progress over a copy of a bitmap's pixels. Every non-white pixel already passed is
 * turned red, the state persists between calls, and each getImage returns a new bitmap of the
 * current state. The path is serpentine: even rows run left to right, odd rows right to left.
 */
package com.jalmeno.tools;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

public class CarvingImageGenerator{
    private int[] pixelData;
    private int width, height;
    private Point lastDrawTo;

    public CarvingImageGenerator(Bitmap bm) {
        width = bm.getWidth();
        height = bm.getHeight();
        lastDrawTo = new Point(0, 0);
        pixelData = new int[width * height];
        bm.getPixels(pixelData, 0, width, 0, 0, width, height);
    }

    // 如果terminalY有所前进，先纵向前进到terminalY，再横向前进到terminalX
    public Bitmap getImage(int terminalX, int terminalY) {
        // Clamping keeps indexes in range, so an out-of-bounds target means the first or last
        // pixel.
        if(terminalX < 0)
            terminalX = 0;
        if(terminalX > width - 1)
            terminalX = width - 1;
        if(terminalY < 0)
            terminalY = 0;
        if(terminalY > height - 1)
            terminalY = height - 1;
        // 处理纵向前进
        if(lastDrawTo.y < terminalY) {
            // Rows from the last recorded row up to, but not including, terminalY are marked in
            // full.
            for(int y = lastDrawTo.y; y < terminalY; y++) {
                for(int x = 0; x < width; x++)
                    if(pixelData[y * width + x] != Color.WHITE)
                        pixelData[y * width + x] = Color.RED;
            }

            if(terminalY % 2 == 0)
                lastDrawTo.x = 0;
            if(terminalY % 2 == 1)
                lastDrawTo.x = width - 1;
        }

        lastDrawTo.y = terminalY;
        // 横向前进
        if(terminalY % 2 == 0) {
            for(int x = lastDrawTo.x; x <= terminalX; x++)
                if(pixelData[lastDrawTo.y * width + x] != Color.WHITE)
                    pixelData[lastDrawTo.y * width + x] = Color.RED;
        }
        if(terminalY % 2 == 1) {
            // Odd rows always start from the right edge, whatever lastDrawTo.x holds.
            for(int x = width - 1; x >= terminalX; x--)
                if(pixelData[lastDrawTo.y * width + x] != Color.WHITE)
                    pixelData[lastDrawTo.y * width + x] = Color.RED;
        }

        return Bitmap.createBitmap(pixelData, width, height, Bitmap.Config.ARGB_8888);
    }
}
