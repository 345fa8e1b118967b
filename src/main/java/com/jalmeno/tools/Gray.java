/*
 * Holds an 8-bit grayscale copy of an image, stored as data[x][y], column by column.
 */
package com.jalmeno.tools;

import android.graphics.Bitmap;

public class Gray {
    public int width;
    public int height;
    private short[][] data;

    public Gray(Bitmap bm) {
        width = bm.getWidth();
        height = bm.getHeight();
        int[] pixel_data = new int[width * height];
        bm.getPixels(pixel_data, 0, width, 0, 0, width, height);

        data = new short[width][height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int tmp = pixel_data[y * width + x];
                int red   = (tmp >> 16) & 0xff;
                int green = (tmp >>  8) & 0xff;
                int blue  =  tmp        & 0xff;
                // Weighted luma in integer percent (30 red, 59 green, 11 blue) gives 0..255; e.g.
                // pure red 255 yields 76.
                int gray  = (blue * 11 + green * 59 + red * 30) / 100;
                data[x][y] = (short)gray;
            }
        }
    }
    public Gray(int width, int height) {
        this.width = width;
        this.height = height;
        // Every value starts at 0.
        data = new short[width][height];
    }
}
