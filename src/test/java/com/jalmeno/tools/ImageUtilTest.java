/*
 * Checks three ImageUtil bitmap routines on small made-up pictures under Robolectric, so Bitmap
 * works on the host. Each picture comes from block() as a white field with one black rectangle, so
 * every expected size and pixel follows from the rectangle's corners.
 */
package com.jalmeno.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {
    /**
     * Opaque ARGB values; block() fills with these, and getPixel results are compared with them
     * exactly.
     */
    private static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;

    /** White, with black at [left, right) x [top, bottom). */
    private static Bitmap block(int width, int height, int left, int top, int right, int bottom) {
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, WHITE);
        // Pixels are row-major, so row y spans indices y*width up to y*width+width-1; a right
        // equal to left leaves the row white.
        for (int y = top; y < bottom; y++) Arrays.fill(pixels, y * width + left, y * width + right, BLACK);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void whiteEdgeCentresOnAPageOfAtLeast550NoMoreThanTheTarget() {
        Bitmap same = block(100, 80, 0, 0, 1, 1);
        // A target equal to the picture's own size gives back the very same instance, not a copy.
        assertSame(same, ImageUtil.getBitmapWhitWhiteEdge(same, 100, 80));

        // 400x300 on a 1000x1000 target gives a 550x550 page, smaller than the target. The left
        // offset is (550-400)/2 = 75 and the top offset (550-300)/2 = 125, so black spans x
        // 75..474 and y 125..424, and the four probes check each edge.
        Bitmap small = ImageUtil.getBitmapWhitWhiteEdge(block(400, 300, 0, 0, 400, 300), 1000, 1000);
        assertEquals(550, small.getWidth());
        assertEquals(550, small.getHeight());
        assertEquals(WHITE, small.getPixel(74, 124));
        assertEquals(BLACK, small.getPixel(75, 125));
        assertEquals(BLACK, small.getPixel(474, 424));
        assertEquals(WHITE, small.getPixel(475, 425));

        // A picture larger than 550 is put on a page of the target size itself: 1100x900 around
        // 1000x800 leaves a 50 pixel margin on every side.
        Bitmap big = ImageUtil.getBitmapWhitWhiteEdge(block(1000, 800, 0, 0, 1000, 800), 1100, 900);
        assertEquals(1100, big.getWidth());
        assertEquals(900, big.getHeight());
        assertEquals(WHITE, big.getPixel(49, 49));
        assertEquals(BLACK, big.getPixel(50, 50));
    }

    @Test
    public void removeWhiteEdgeTrimsThenFitsWithoutEnlarging() {
        // Black at x 10..19 and y 5..24 is trimmed to 10x20, and it stays that size although
        // 100x100 would allow more.
        Bitmap trimmed = ImageUtil.RemoveWhiteEdgeAndResize(block(40, 30, 10, 5, 20, 25), new Size(100, 100));
        assertEquals(10, trimmed.getWidth());
        assertEquals(20, trimmed.getHeight());

        // An all-black 200x100 has nothing to trim and is scaled by 100/200 to 100x50, keeping its
        // 2:1 shape.
        Bitmap fitted = ImageUtil.RemoveWhiteEdgeAndResize(block(200, 100, 0, 0, 200, 100), new Size(100, 100));
        assertEquals(100, fitted.getWidth());
        assertEquals(50, fitted.getHeight());

        // Light grey (above 238) counts as white.
        Bitmap pale = Bitmap.createBitmap(new int[]{WHITE, 0xFFEFEFEF, WHITE, WHITE}, 2, 2, Bitmap.Config.ARGB_8888);
        // 0xEF is 239 in each channel, so all four pixels count as white and nothing is left to
        // return.
        assertNull(ImageUtil.RemoveWhiteEdgeAndResize(pale, new Size(10, 10)));
    }

    @Test
    public void carvingDataIsOneBitAPixelWithOddRowsMirrored() {
        // Ten pixels a row take two bytes, with the last six bits as padding, so two rows give
        // four bytes.
        int[] pixels = new int[10 * 2];
        Arrays.fill(pixels, WHITE);
        pixels[0] = BLACK;          // row 0, px 0 -> byte 0, 0x80
        pixels[9] = BLACK;          // row 0, px 9 -> byte 1, 0x40
        pixels[10] = BLACK;         // row 1, px 0 -> last byte of the row, 0x01
        pixels[19] = BLACK;         // row 1, px 9 -> first byte of the row, 0x02
        pixels[12] = 0xFF010101;    // nearly black stays blank
        byte[] data = ImageUtil.ConvertImageToCarvingData(Bitmap.createBitmap(pixels, 10, 2, Bitmap.Config.ARGB_8888));
        // On odd rows, pixel x goes to bit 15 - x of the padded 16-bit row. Pixel 0 gives bit 15,
        // the low bit 0x01 of the second byte, and pixel 9 gives bit 6, which is 0x02 in the first
        // byte.
        assertArrayEquals(new byte[]{(byte) 0x80, 0x40, 0x02, 0x01}, data);
    }
}
