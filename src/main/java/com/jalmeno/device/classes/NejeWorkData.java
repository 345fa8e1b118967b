/*
 * Describes an engraving job as one header plus up to 63 layer records, and CreatBin packs them
 * into one fixed 4096-byte block. The header fills bytes 0-63, and layer i fills the 64 bytes at
 * 64 + 64*i, so 63 layers end at exactly byte 4096. Bytes that no field writes keep the 0xFF fill.
 */
package com.jalmeno.device.classes;

import com.jalmeno.tools.BitConverter;

import java.util.Arrays;

public class NejeWorkData {
    public boolean update;

    public static class Header {
        public short task_id;
        public byte repeat_count;
        public byte layer_count;
        public int addr;
        public int length;
        public float prew_x;
        public float prew_y;
        public float prew_w;
        public float prew_h;
    }

    public static class Layer {
        public byte ver;
        public byte type;
        public byte repeat_count;
        public byte m7m8;
        public int addr;
        public int length;
        public float feed;// feed rate
        public float feed_ovrd; // feed rate override
        public float pwm; // out pwm
        public float pwm_ovrd; // out pwm override

        public float pixel_size;
        public short image_stride;

        public float prew_x;
        public float prew_y;
        public float prew_w;
        public float prew_h;
    }

    public Header header = new Header();
    /**
     * Slots start null, so layers[0] through layers[layer_count-1] must be set before CreatBin, or
     * it throws NullPointerException.
     */
    public Layer[] layers = new Layer[63];

    /**
     * layer_count must be 0 to 63: above 63, layers[i] goes past the array and throws, and a
     * negative byte count writes no layers.
     */
    public byte[] CreatBin(){
        byte[] data = new byte[4096];
        // With 2-byte shorts and 4-byte ints and floats, the 0xFF fill stays in header bytes 12-15
        // and 32-63, layer bytes 12-15, 36-43 and 46-47, and every unused layer slot.
        Arrays.fill(data,(byte)0xFF);

        BitConverter.PutShortToBytesArray(header.task_id,data,0);
        BitConverter.PutByteToBytesArray(header.repeat_count,data,2);
        BitConverter.PutByteToBytesArray(header.layer_count,data,3);
        BitConverter.PutIntToBytesArray(header.addr,data,4);
        BitConverter.PutIntToBytesArray(header.length,data,8);
        BitConverter.PutFloatToBytesArray(header.prew_x,data,16);
        BitConverter.PutFloatToBytesArray(header.prew_y,data,20);
        BitConverter.PutFloatToBytesArray(header.prew_w,data,24);
        BitConverter.PutFloatToBytesArray(header.prew_h,data,28);

        // one 64-byte record per layer after the 64-byte header
        for (int i = 0; i < header.layer_count; ++i) {
            // Example: layer 2 starts at 64 + 128 = 192, so its addr goes at 196, pixel_size at
            // 224 and image_stride at 236.
            int index = 64 + 64 * i;
            BitConverter.PutByteToBytesArray(layers[i].ver,data, index + 0);
            BitConverter.PutByteToBytesArray(layers[i].type,data, index + 1);
            BitConverter.PutByteToBytesArray(layers[i].repeat_count,data, index + 2);
            BitConverter.PutByteToBytesArray(layers[i].m7m8,data, index + 3);
            BitConverter.PutIntToBytesArray(layers[i].addr,data, index + 4);
            BitConverter.PutIntToBytesArray(layers[i].length,data, index + 8);
            BitConverter.PutFloatToBytesArray(layers[i].feed,data, index + 16);// feed rate
            BitConverter.PutFloatToBytesArray(layers[i].feed_ovrd,data, index + 20);// feed rate override
            BitConverter.PutFloatToBytesArray(layers[i].pwm,data, index + 24);// out pwm
            BitConverter.PutFloatToBytesArray(layers[i].pwm_ovrd,data, index + 28);// out pwm override

            BitConverter.PutFloatToBytesArray(layers[i].pixel_size,data, index + 32);
            BitConverter.PutShortToBytesArray(layers[i].image_stride,data, index + 44);

            BitConverter.PutFloatToBytesArray(layers[i].prew_x,data, index + 48);
            BitConverter.PutFloatToBytesArray(layers[i].prew_y,data, index + 52);
            BitConverter.PutFloatToBytesArray(layers[i].prew_w,data, index + 56);
            BitConverter.PutFloatToBytesArray(layers[i].prew_h,data, index + 60);
        }


        return data;
    }

}
