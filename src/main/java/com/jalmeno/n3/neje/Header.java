/*
 * Describes a print task and serializes it into a fixed 4096-byte little-endian block. CreatBin
 * fills the block with 0xFF, so any byte it does not write stays 0xFF. It writes the task fields
 * into the first 64 bytes, then gives each Layer its own 64-byte record starting at byte 64. Each
 * layer's addr and length locate that layer's bitmap data; the task-level addr and length locate
 * the whole bitmap data.
 */
package com.jalmeno.n3.neje;

import com.jalmeno.tools.BitConverter;

import java.util.Arrays;

public class Header {
    /**
     * One 64-byte record in the block; the field order here differs from the byte order in
     * CreatBin, where ver comes before type.
     */
    public static class Layer {
        public byte         type;               //  0:image;
        public byte         ver;
        public byte         repeat_count;       //  BMP: 激光打印的次数
        public byte         m7_m8_ctrl;         //  点火与熄火之间的间隔
        public int          addr;               //  该 layer BMP 数据在 bin 中的首地址
        public int          length;             //  该 layer BMP 数据的长度
        public float        feed;               //  运动轴的移动速率
        public float        feed_ovrd;          //  重载进给速率
        public float        pwm;                //  激光功率
        public float        pwm_ovrd;           //  重载激光功率
        public float        pixel_size;         //  BMP 数据的每 pixel 对应多少毫米
        public short        image_width;        //  BMP 数据的每行 pixel 数
        public byte         resv;               //  保留
        public float        prew_x;             //  预览图片的位置，毫米
        public float        prew_y;             //  预览图片的位置，毫米
        public float        prew_w;             //  预览图片的宽度，毫米
        public float        prew_h;             //  预览图片的长度，毫米
    }
    /**
     * Must be non-null before CreatBin; at most 63 layers fit, because record i ends at byte 127 +
     * 64 * i, so a 64th layer would index past the 4096-byte block.
     */
    public  Layer[]         layer;
    public  short           task_id;
    public  byte            repeat_count;       //  任务内容重复打印的次数，指任务所有 layer 的重复（不是指 BMP repeat）
    public  byte            layer_count;        //  打印一次 BMP 数据的层数
    public  int             addr;               //  BMP 数据打印的首地址
    public  int             length;             //  BMP 数据的长度
    public  float           location_x;         //  ridge 点坐标
    public  float           location_y;         //  ridge 点坐标
    public  float           content_width;
    public  float           content_height;

    public byte[] CreatBin() {
        byte[] bin = new byte[4 * 1024];
        Arrays.fill(bin, (byte)255);


        // Header layout: task_id at 0-1, repeat_count at 2, layer_count at 3, addr at 4-7, length
        // at 8-11, bytes 12-15 left 0xFF, then four floats at 16-31; bytes 32-63 are not written.
        BitConverter.PutShortToBytesArray(task_id,          bin,  0);
        BitConverter.PutByteToBytesArray(repeat_count,      bin,  2);
        BitConverter.PutByteToBytesArray(layer_count,       bin,  3);
        BitConverter.PutIntToBytesArray(addr,               bin,  4);
        BitConverter.PutIntToBytesArray(length,             bin,  8);
        BitConverter.PutFloatToBytesArray(location_x,       bin, 16);
        BitConverter.PutFloatToBytesArray(location_y,       bin, 20);
        BitConverter.PutFloatToBytesArray(content_width,    bin, 24);
        BitConverter.PutFloatToBytesArray(content_height,   bin, 28);

        for (int i = 0; i < layer.length; i++) {
            // Record i starts at 64 * (i + 1): layer 0 at 64, layer 2 at 192, so layer 2's feed
            // lands at 208.
            int offset = 64 + 64 * i;
            BitConverter.PutByteToBytesArray(layer[i].ver,             bin, 0 + offset);
            BitConverter.PutByteToBytesArray(layer[i].type,            bin, 1 + offset);
            BitConverter.PutByteToBytesArray(layer[i].repeat_count,    bin, 2 + offset);
            BitConverter.PutByteToBytesArray(layer[i].m7_m8_ctrl,      bin, 3 + offset);
            BitConverter.PutIntToBytesArray(layer[i].addr,             bin, 4 + offset);
            BitConverter.PutIntToBytesArray(layer[i].length,           bin, 8 + offset);
            BitConverter.PutFloatToBytesArray(layer[i].feed,           bin, 16 + offset);
            BitConverter.PutFloatToBytesArray(layer[i].feed_ovrd,      bin, 20 + offset);
            BitConverter.PutFloatToBytesArray(layer[i].pwm,            bin, 24 + offset);
            BitConverter.PutFloatToBytesArray(layer[i].pwm_ovrd,       bin, 28 + offset);
            // Bytes 36-43 and 46-47 of each record are left 0xFF; resv is never written.
            BitConverter.PutFloatToBytesArray(layer[i].pixel_size,     bin, 32 + offset);
            BitConverter.PutShortToBytesArray(layer[i].image_width,    bin, 44 + offset);
            BitConverter.PutFloatToBytesArray(layer[i].prew_x,         bin, 48 + offset);
            BitConverter.PutFloatToBytesArray(layer[i].prew_y,         bin, 52 + offset);
            BitConverter.PutFloatToBytesArray(layer[i].prew_w,         bin, 56 + offset);
            BitConverter.PutFloatToBytesArray(layer[i].prew_h,         bin, 60 + offset);
        }
        return bin;
    }
}
