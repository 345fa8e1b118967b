/*
 * Converts between primitives and little-endian byte sequences. The To methods assemble a short,
 * int or float from consecutive elements starting at offset, least significant first, and the Put
 * methods write them into a byte array the same way. Floats travel as their IEEE 754 bit patterns
 * through the int routines.
 */
package com.jalmeno.tools;

/*
BitConverter.ToShort (arr, 0)，表示从 arr 的第 0 字节开始，读取 16 位，并将其转换为 short 类型。
BitConverter.ToInt32 (arr, 0)，表示从 arr 的第 0 字节开始，读取 32 位，并将其转换为 int   类型。
BitConverter.ToSingle(arr, 0)，表示从 arr 的第 0 字节开始，读取 32 位，并将其转换为 float 类型。
 */
public class BitConverter {

    public static short ToShort(byte[] log, int offset) {
        // Masking stops a negative byte's sign extension from spilling into the upper bits.
        int a        = log[offset + 0] & 0xff;
        int b        = (log[offset + 1] & 0xff) << 8;
        return (short)(a | b);
    }
    public static int ToInt32(byte[] log, int offset) {
        int a        = log[offset + 0] & 0xff;
        int b        = (log[offset + 1] & 0xff) << 8;
        int c        = (log[offset + 2] & 0xff) << 16;
        int d        = (log[offset + 3] & 0xff) << 24;
        return a|b|c|d;
    }
    public static float ToSingle(byte[] log, int offset) {
        return Float.intBitsToFloat(ToInt32(log, offset));
    }

    public static short ToShort(Integer[] log, int offset) {
        // Integer elements are not masked, so each must already be 0..255; a larger or negative
        // value would corrupt the neighbouring bytes.
        int a        = log[offset + 0];
        int b        = log[offset + 1] << 8;
        return (short)(a | b);
    }
    public static int ToInt32(Integer[] log, int offset) {
        int a        = log[offset + 0];
        int b        = log[offset + 1] << 8;
        int c        = log[offset + 2] << 16;
        int d        = log[offset + 3] << 24;
        return a|b|c|d;
    }
    public static float ToSingle(Integer[] log, int offset) {
        return Float.intBitsToFloat(ToInt32(log, offset));
    }


    public static void PutByteToBytesArray(byte value, byte[] log, int offset) {
        log[offset] = value;
    }
    public static void PutShortToBytesArray(short value, byte[] log, int offset) {
        log[offset + 1] = (byte)((value & 0xFF00) >> 8);
        log[offset + 0] = (byte) (value & 0x00FF);
    }
    public static void PutIntToBytesArray(int value, byte[] log, int offset) {
        // 小端序写入 int 的四个字节
        log[offset + 3] = (byte)((value & 0xFF000000) >> 24);
        log[offset + 2] = (byte)((value & 0x00FF0000) >> 16);
        log[offset + 1] = (byte)((value & 0x0000FF00) >>  8);
        log[offset + 0] = (byte) (value & 0x000000FF);
    }
    public static void PutFloatToBytesArray(float value, byte[] log, int offset) {
        int a = Float.floatToIntBits(value);
        PutIntToBytesArray(a, log, offset);
    }

    /**
     * Returns 0..255, e.g. (byte)0x80 becomes 128.
     */
    public static int ByteToInt(byte a) {
        return a & 0xff;
    }
}
