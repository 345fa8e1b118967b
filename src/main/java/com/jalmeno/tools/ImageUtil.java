/*
 * Image helpers for a printing or carving workflow. They pad a bitmap onto a white canvas, trim
 * near-white borders and shrink to fit a target size, and render a preview with frame lines and
 * millimetre labels. They also pack black pixels into a 1-bit-per-pixel serpentine byte stream,
 * and handle PNG bytes, file saving and a system crop Intent. The drawing methods share lazily
 * built static Paint objects, so each of them calls InitPaint before drawing.
 */
package com.jalmeno.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import com.jalmeno.n3.activity.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

public class ImageUtil {

    /**
     * Places the bitmap centred on a white canvas. The canvas is 1.2 times the bitmap's size,
     * capped at the target and never under 550. For example, 400x300 with a 1000x1000 target gives
     * min(480,1000)=480 and min(360,1000)=360, both raised to 550, so the offset is (75,125). An
     * exact size match returns the same instance, not a copy.
     */
    public static Bitmap getBitmapWhitWhiteEdge(Bitmap bitmap, int WithTo, int HeightTO) {
        InitPaint();
        if (bitmap.getWidth() == WithTo && bitmap.getHeight() == HeightTO) return bitmap;
        int Width = Math.min((int) (bitmap.getWidth() * 1.2), WithTo);
        int Height = Math.min((int) (bitmap.getHeight() * 1.2), HeightTO);
        Width = Math.max(Width, 550);
        Height = Math.max(Height, 550);
        Point p = new Point();
        p.x = (Width - bitmap.getWidth()) / 2;
        p.y = (Height - bitmap.getHeight()) / 2;
        // CreateBlankBitmap builds its bitmap from a pixel array, which gives an immutable bitmap.
        // The mutable copy is what lets the Canvas below draw into it.
        Bitmap baseBitmap = CreateBlankBitmap(Width, Height).copy(Bitmap.Config.ARGB_8888, true);//用白色建立一个空白图片
        Canvas canvas = new Canvas(baseBitmap);
        canvas.scale(1, 1);
        canvas.drawBitmap(bitmap, p.x, p.y, paintForBitmap);

        return baseBitmap;
    }

    /**
     * Trims rows and columns whose grey level is above 238 on every pixel, then scales the result
     * down to fit dstSize. An image with no darker pixel returns null.
     */
    public static Bitmap RemoveWhiteEdgeAndResize(Bitmap bitmap, Size dstSize) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];//new int[w][h]转换成pixels[w*h]
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        short[][] index = new short[w][h];
        //获取每一个像素颜色，将其转换成灰度
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                //主要公式
                index[i][j] = (short) (((pixels[i + j * w] >> 16 & 0xFF) * 30 + (pixels[i + j * w] >> 8 & 0xFF) * 59 + (pixels[i + j * w] & 0xFF) * 11) / 100);
            }
        }
        // The four scans reuse i and j. Each one stops at the first content pixel met from its own
        // side, and rect edges are kept as inclusive pixel indices.
        int i = 0, j = 0;     //i:Width,j:Height

        //确定上边
        Rect rect = new Rect();
        do {

            if (index[i][j] <= 238) {
                rect.top = j;
                break;
            }
            if (++i > w - 1) {
                i = 0;
                // When no row holds content, top becomes h. Bottom then stays 0, so the top >
                // bottom check returns null.
                if (++j == h) {
                    rect.top = j;
                    break;
                }
            }
        } while (true);

        //判断下边
        i = w - 1;
        j = h - 1;
        do {
            if (index[i][j] <= 238) {
                rect.bottom = j;
                break;
            }
            if (--i < 0) {
                i = w - 1;
                // When nothing is found, rect.bottom keeps its initial 0.
                if (--j < 0) {
                    j = 0;
                    break;
                }
            }
        } while (true);
        // 判断左边
        i = 0;
        j = 0;
        do {
            if (index[i][j] <= 238) {
                rect.left = i;
                break;
            }
            if (++j > h - 1) {
                j = 0;
                // When no column holds content, left becomes w, so left > right later returns
                // null.
                if (++i == w) {
                    rect.left = i;
                    break;
                }
            }
        } while (true);
        //确定右边
        i = w - 1;
        j = h - 1;
        do {
            if (index[i][j] <= 238) {
                rect.right = i;
                break;
            }
            if (--j < 0) {
                j = h - 1;
                if (--i < 0) {
                    i = w - 1;
                    break;
                }
            }
        } while (true);

        android.util.Log.d("TAG", "已经取得空白空间:" + rect);

        if (rect.top > rect.bottom || rect.left > rect.right) return null;
        // Rect edges are inclusive here, which is why width and height get +1. For example, left
        // 10 and right 19 is 10 pixels.
        if (rect.top != 0 || rect.left != 0 || rect.right != w - 1 || rect.bottom != h - 1) {
            //边界不是整张图片时，才裁剪
            int RectLeft = rect.left, RectTop = rect.top, RectWidth = rect.width() + 1, RectHeight = rect.height() + 1;

            int[] SrcPixels = new int[RectWidth * RectHeight];//new int[w][h]转换成pixels[w*h]
            for (i = 0; i < RectHeight; i++)
                for (j = 0; j < RectWidth; j++)
                    SrcPixels[j + i * RectWidth] = pixels[RectLeft + j + (RectTop + i) * w];
            bitmap = Bitmap.createBitmap(SrcPixels, RectWidth, RectHeight, Bitmap.Config.ARGB_8888);
        }

        //开始调整图片大小
        int SrcWidth = bitmap.getWidth(), SrcHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();//创建操作图片用的矩阵对象
        float v_scale = Math.min((float) dstSize.getWidth() / SrcWidth, (float) dstSize.getHeight() / SrcHeight);
        // Capping the scale at 1 means the image is only ever shrunk. For example, 800x400 into
        // 400x400 gives min(0.5,1.0)=0.5 and so 400x200. A 100x100 source stays 100x100.
        if (v_scale > 1) v_scale = 1;
        matrix.postScale(v_scale, v_scale);//将图片大小压缩
        return Bitmap.createBitmap(bitmap, 0, 0, SrcWidth, SrcHeight, matrix, true);
    }

    /**
     * Shared across calls and created on first use by InitPaint. Methods that draw with them must
     * call InitPaint first, or the fields are still null.
     */
    private static Paint paintForLineRed, paintForLineBlue, paintForTextBlue, paintForTextRed, paintForClear, paintForBitmap;

    private static void InitPaint() {
        if (paintForLineRed == null) {
            paintForLineRed = new Paint();
            paintForLineRed.setAntiAlias(false);//抗锯齿
            paintForLineRed.setStyle(Paint.Style.STROKE);//筆的樣式
            paintForLineRed.setStrokeWidth(1);//筆粗細
            paintForLineRed.setColor(Color.RED);//筆顏色
            paintForLineRed.setDither(false);
        }
        if (paintForLineBlue == null) {
            paintForLineBlue = new Paint();
            paintForLineBlue.setAntiAlias(false);//抗锯齿
            paintForLineBlue.setStyle(Paint.Style.STROKE);//筆的樣式
            paintForLineBlue.setStrokeWidth(1);//筆粗細
            paintForLineBlue.setColor(Color.BLUE);//筆顏色
            paintForLineBlue.setDither(false);
        }
        if (paintForBitmap == null) {
            paintForBitmap = new Paint();
            paintForBitmap.setAntiAlias(false);//抗锯齿
            paintForBitmap.setFilterBitmap(true);
            paintForBitmap.setDither(false);
        }
        if (paintForClear == null) {
            paintForClear = new Paint();
            paintForClear.setAntiAlias(false);
            paintForClear.setDither(false);
            paintForClear.setColor(Color.WHITE);
            paintForClear.setStyle(Paint.Style.FILL);//筆的式樣(空心:STROKE 實心:FILL)
        }
        if (paintForTextRed == null) {
            paintForTextRed = new Paint();
            paintForTextRed.setAntiAlias(true);// 抗锯齿开关
            paintForTextRed.setTextSize(25);//字的大小
            paintForTextRed.setDither(false);//防抖动
            paintForTextRed.setColor(Color.RED);//颜色
            paintForTextRed.setTextAlign(Paint.Align.CENTER);//設定對齊方式為居中，x,y改为中心点
        }
        if (paintForTextBlue == null) {
            paintForTextBlue = new Paint();
            paintForTextBlue.setAntiAlias(true);// 抗锯齿开关
            paintForTextBlue.setTextSize(25);//字的大小
            paintForTextBlue.setDither(false);//防抖动
            paintForTextBlue.setColor(Color.BLUE);//颜色
            paintForTextBlue.setTextAlign(Paint.Align.CENTER);//設定對齊方式為居中，x,y改为中心点
        }
    }

    /**
     * Fits SourceSize into ShowSize with uniform scale and centring, and draws the red frame
     * around that area. Source is drawn inside it at offset Center, given in SourceSize pixels,
     * and outlined in blue. For example, ShowSize 600x400 and SourceSize 300x300 give scale
     * min(2,1.333)=1.333 and frame (100,0,500,400).
     */
    public static Bitmap getBitmapWithDimension(Bitmap Source, Point Center, Size SourceSize, Size ShowSize, float mmPerPixel, boolean ShowDimension) {
        InitPaint();
        if (ShowSize.getWidth() == 0 || ShowSize.getHeight() == 0) return null;
        //计算ShowSize所占用的Rect
        int RectL, RectT, RectR, RectB;
        double v_scale = Math.min((double) ShowSize.getWidth() / SourceSize.getWidth(), (double) ShowSize.getHeight() / SourceSize.getHeight());
        RectL = (int) ((ShowSize.getWidth() - SourceSize.getWidth() * v_scale) / 2);
        RectT = (int) ((ShowSize.getHeight() - SourceSize.getHeight() * v_scale) / 2);
        RectR = (int) (RectL + SourceSize.getWidth() * v_scale);
        RectB = (int) (RectT + SourceSize.getHeight() * v_scale);
        Rect rectShowSize = new Rect(RectL, RectT, RectR, RectB);

        // Center is used as Source's top-left offset, not its midpoint. When it is null, the
        // default offset centres Source inside SourceSize.
        Center = (Center == null) ? new Point((SourceSize.getWidth() - Source.getWidth()) / 2, (SourceSize.getHeight() - Source.getHeight()) / 2) : Center;
        RectL = (int) (rectShowSize.left + Center.x * v_scale);
        RectT = (int) (rectShowSize.top + Center.y * v_scale);
        RectR = (int) (RectL + Source.getWidth() * v_scale);
        RectB = (int) (RectT + Source.getHeight() * v_scale);
        Rect rectPicSize = new Rect(RectL, RectT, RectR, RectB);
        // RGB_565 has no alpha, so the white fill on the next line sets the background.
        Bitmap baseBitmap = Bitmap.createBitmap(ShowSize.getWidth(), ShowSize.getHeight(), Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(baseBitmap);
        canvas.drawRect(new Rect(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight()), paintForClear);
        canvas.drawBitmap(Source, new Rect(0, 0, Source.getWidth(), Source.getHeight()), rectPicSize, paintForBitmap);

        //画出图片框和显示框
        canvas.drawRect(rectPicSize.left, rectPicSize.top, rectPicSize.right, rectPicSize.bottom, paintForLineBlue);//图片框
        // The right and bottom edges are pulled in by 1 so the frame's last row and column fall
        // inside the bitmap.
        canvas.drawRect(rectShowSize.left, rectShowSize.top, rectShowSize.right - 1, rectShowSize.bottom - 1, paintForLineRed);//显示框

        if (ShowDimension) {
            // The labels give Source's real size, pixels times mmPerPixel. For example, 200 px at
            // 0.1 gives 20, formatted by the app's shared format.
            String Width_str = MyApplication.myFormat.format(Source.getWidth() * mmPerPixel) + "mm";
            String Height_str = MyApplication.myFormat.format(Source.getHeight() * mmPerPixel) + "mm";

            canvas.drawText(Width_str, rectPicSize.centerX(), rectPicSize.top - 5, paintForTextBlue);//宽度
            canvas.rotate(90.0f);
            // After a 90-degree rotation, drawing at (x, y) lands at (-y, x) on screen. This puts
            // the height label 5 px right of the picture frame, centred vertically and reading top
            // to bottom.
            canvas.drawText(Height_str, rectPicSize.centerY(), (-rectPicSize.right) - 5, paintForTextBlue);//高度
        }
        return baseBitmap;
    }


    //将图片的存储到手机中
    public static void SaveBitmap(Bitmap bitmap, String picpath) {
        // The file is written as PNG bytes whatever extension picpath has. Any error is printed
        // and swallowed, so the caller gets no sign of failure.
        File file = null;
        try {
            file = new File(picpath);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(BitmapToBytes(bitmap));
                fos.flush();
            }
            android.util.Log.d("ssss", "保存的图片的路径是: " + picpath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //生成调用系统裁剪图片的Intent
    public static Intent GetIntentForCrop(Context context, Uri inputUri, Uri outputUri) {
        //用于切割原始图片
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        // Read access to inputUri is granted through the Intent flag on API 24 and above. Write
        // access to outputUri is granted separately below.
        cropIntent.setDataAndType(inputUri, "image/*");
        //要求授予这些权利可以对此 Intent 的接收者临时进入的数据（URI）执行读操作.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("scale", "true");
        // With return-data false, the cropped image goes to outputUri and not into the result
        // Intent's extras.
        cropIntent.putExtra("return-data", false);//true就是在onActivityResult的时候把数据读到data变量里面
        cropIntent.putExtra("noFaceDetection", true);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);//图片输出地址
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());//输出格式
        // 授予能处理该意图的应用读写输出地址的权限
        PackageManager pm = context.getPackageManager();
        // Every activity that can answer the crop action gets read and write access to outputUri.
        // Whichever one the user picks can then write the output there.
        List<ResolveInfo> infos = pm.queryIntentActivities(cropIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : infos) {
            String packageName = info.activityInfo.packageName;
            context.grantUriPermission(packageName, outputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return cropIntent;
    }

    //将bitmap类型转换成byte[]类型
    public static byte[] BitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    //将byte[]类型转换成bitmap类型
    public static Bitmap BytesToBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Create Blank Bitmap
     *
     * @param Width  blank width
     * @param Height blank height
     * @return Blank Bitmap
     */
    public static Bitmap CreateBlankBitmap(int Width, int Height) {
        // Width * Height must fit in an int, and both must be positive for createBitmap.
        int[] pixels = new int[Width * Height];//通过位图的大小设置像素点数组
        Arrays.fill(pixels, 0xFFFFFFFF);
        return Bitmap.createBitmap(pixels, Width, Height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Packs one bit per pixel, and only exact opaque black (0xFF000000) sets a bit. Each row takes
     * (Width+7)/8 bytes, for example 2 bytes when Width is 10. Even rows go left to right, most
     * significant bit first. Odd rows are stored mirrored: byte order and bit order are both
     * reversed.
     */
    public static byte[] ConvertImageToCarvingData(Bitmap bitmap) {
        int Width = bitmap.getWidth();
        int Height = bitmap.getHeight();
        byte[] PrintData = new byte[((Width + 7) / 8) * Height];
        int[] pixels = new int[Width * Height];
        bitmap.getPixels(pixels, 0, Width, 0, 0, Width, Height);
        // 偶数行从左往右，奇数行从右往左
        for (int line = 0; line < Height; line++)
            for (int px = 0; px < Width; px++) {
                if (line % 2 == 0) {
                    if (pixels[Width * line + px] == 0xFF000000) {
                        PrintData[((line) * ((Width + 7) / 8)) + (px) / 8] |= (byte) (0x80 >> ((px) % 8));
                    }
                } else {
                    if (pixels[Width * line + px] == 0xFF000000) {
                        PrintData[((line + 1) * ((Width + 7) / 8)) - ((px) / 8) - 1] |= (byte) (0x01 << ((px) % 8));
                    }
                }
            }
        return PrintData;
    }

}
