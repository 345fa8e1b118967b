/*
 * Turns the third edit image into two black-and-white versions and saves whichever the user taps
 * as the fourth edit file. Each pixel becomes a grey level from weighted red, green and blue. The
 * first version cuts that level at 128; the second passes each pixel's rounding error on to its
 * neighbours. Tapping a version trims its white border, fits it to the work area in pixels, writes
 * it and finishes with RESULT_OK.
 */
package com.jalmeno.n3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;

import com.jalmeno.n3.activity.BaseActivity;
import com.jalmeno.tools.ImageUtil;

public class Edit_4_Activity extends BaseActivity {

    ImageView imageEffect_1;
    ImageView imageEffect_2;

    Bitmap bitmapBinary;
    Bitmap bitmapShake;
    float mmPerPixel = 0.075f;
    /**
     * Work area in pixels, worked out from the work area in mm rather than from a stored pixel
     * size.
     */
    Size SizeInPixel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_4);
        // Work area divided by mm per pixel and rounded, e.g. 30 / 0.075 = 400 pixels (the float
        // quotient is 399.99997).
        int widthInPixel = Math.round(device.nejeInfo.workArea.getWidth() / mmPerPixel);
        int hieghtInPixel = Math.round(device.nejeInfo.workArea.getHeight() / mmPerPixel);
        SizeInPixel = new Size(widthInPixel, hieghtInPixel);

        imageEffect_1 = findViewById(R.id.imageEffect_1);
        imageEffect_2 = findViewById(R.id.imageEffect_2);
        try {
            Bitmap bitmapO = BitmapFactory.decodeFile(fileEdit_3.getAbsolutePath());

            int width = bitmapO.getWidth();
            int height = bitmapO.getHeight();
            Log.d(TAG, "在选择图片得到的原图片的宽度和高度分别是：width:" + width + "  height:" + height);

            int[] pix = new int[width * height];
            bitmapO.getPixels(pix, 0, width, 0, 0, width, height);
            int alpha = 0xFF << 24; // 设置默认的不透明为FF，透明为00

            // Grey levels indexed [x][y], so the loops swap indices relative to the row-major pix
            // array.
            short[][] garyPix = new short[width][height];
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    int grey = pix[width * i + j];

                    int red = ((grey & 0x00FF0000) >> 16);
                    int green = ((grey & 0x0000FF00) >> 8);
                    int blue = (grey & 0x000000FF);

                    // The weights 30, 59 and 11 sum to 100, so grey stays in 0..255; pure red 255
                    // gives 255*30/100 = 76.
                    garyPix[j][i] =(short) ((red * 30 + green * 59 + blue * 11) / 100);
                }
            }

            int[] ret = new int[width * height];
            for (int j = 0; j < width; j++) {
                for (int i = 0; i < height; i++) {
                    int color = 0;
                    // Only values strictly above 128 become white, so 128 itself is black.
                    if (garyPix[j][i] > 128) {
                        color = alpha | (0xFF << 16) | (0xFF << 8) | 0xFF;
                    } else {
                        color = alpha | (0 << 16) | (0 << 8) | 0x0;
                    }

                    ret[i * width + j] =  color;
                }
            }


            // 误差扩散抖动
            int[] ret1 = new int[width * height];
            // The copy gives the last column and row, which the loop below never visits, their
            // plain threshold colours. This pass has to come after the threshold pass because it
            // rewrites garyPix in place.
            System.arraycopy(ret, 0, ret1, 0, width * height);
            int c;
            for (int j = 0; j < width - 1; j++) {
                for (int i = 0; i < height - 1; i++) {
                    if (garyPix[j][i] > 128) {
                        c = alpha | (0xFF << 16) | (0xFF << 8) | 0xFF;

                        ret1[i * width + j] = c;
                        // The error is grey minus the chosen level: white subtracts 255, while
                        // black keeps the grey itself, e.g. 100 stays 100.
                        garyPix[j][i] = (short)(garyPix[j][i] - 255);
                    }
                    else{
                        c = alpha | (0 << 16) | (0 << 8) | 0x0;
                        ret1[i * width + j] = c;
                    }
                    // Spreads the error 3/8 to the pixel below, 3/8 to the right and 1/4
                    // diagonally, with integer division, so an error of 100 adds 37, 37 and 25. A
                    // negative error darkens the neighbours.
                    garyPix[j][i + 1] = (short)(garyPix[j][i + 1] + garyPix[j][i] * 3 / 8);
                    garyPix[j + 1][i] = (short)(garyPix[j + 1][i] + garyPix[j][i] * 3 / 8);
                    garyPix[j + 1][i + 1] = (short)(garyPix[j + 1][i + 1] + garyPix[j][i] * 1 / 4);
                }
            }

            bitmapBinary = Bitmap.createBitmap(ret, width, height, Bitmap.Config.ARGB_8888);
            bitmapShake = Bitmap.createBitmap(ret1, width, height, Bitmap.Config.ARGB_8888);
            imageEffect_1.setImageBitmap(bitmapBinary);
            imageEffect_2.setImageBitmap(bitmapShake);

        } catch (Exception e) {
            e.printStackTrace();
            show("something is wrong.");
        }
    }


    /**
     * Both taps do the same work, each with its own bitmap; the trimmed result replaces the field
     * before saving.
     */
    public void view_onClick(View view){
        switch (view.getId()){
            case R.id.imageEffect_1:
                try {
                    // Trims white borders and fits the image to the work area before saving. If
                    // this throws, the activity stays open and says so.
                    bitmapBinary = ImageUtil.RemoveWhiteEdgeAndResize(bitmapBinary, SizeInPixel);
                    ImageUtil.SaveBitmap(bitmapBinary, fileEdit_4.getAbsolutePath());
                    setResult(RESULT_OK);
                    finish();
                }catch (Exception e){
                    e.printStackTrace();
                    show("something is wrong.");
                }
                break;
            case R.id.imageEffect_2:
                try {
                    bitmapShake = ImageUtil.RemoveWhiteEdgeAndResize(bitmapShake, SizeInPixel);
                    ImageUtil.SaveBitmap(bitmapShake, fileEdit_4.getAbsolutePath());
                    setResult(RESULT_OK);
                    finish();
                }catch (Exception e){
                    e.printStackTrace();
                    show("something is wrong.");
                }
                break;

            default:
                break;
        }
    }
}
