/*
 * Computes a table-driven, MSB-first CRC-32 with polynomial 0x04C11DB7, initial value all ones,
 * and no bit reflection or final XOR. The 256-entry table is built on first use and then reused;
 * the list overloads first copy each element's low byte into an array.
 */
package com.jalmeno.tools;

import java.util.ArrayList;

public class CRC32_Helper {
    private static int[] table;

    private static void CreateTable(int polynomial) {
        table = new int[256];
        for (int i = 0; i < 256; i++) {
            // Each entry is byte i placed at the top of the register and shifted through eight
            // polynomial steps.
            int temp = i << 24;
            for (int j = 0; j < 8; j++) {
                if ((temp & 0x80000000) == 0x80000000)
                    temp = (temp << 1) ^ polynomial;
                else
                    temp <<= 1;
            }
            table[i] = temp;
        }
    }

    public static int CRC32(byte[] bytes) {
        return CRC32(bytes, 0, bytes.length);
    }
    public static int CRC32(ArrayList<Integer> list) {
        return CRC32(list, 0, list.size());
    }
    public static int CRC32(ArrayList<Integer> list, int start, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte)(list.get(start + i) & 0xff);
        }
        return CRC32(b);
    }

    public static int CRC32(byte[] bytes, int start, int length) {
        if (table == null)
            CreateTable(0x04C11DB7);
        int crc = 0xffffffff;
        for (int i = 0; i < length; i++) {
            // Masking with 0xff discards the sign bits that the arithmetic shift of a negative crc
            // brings in.
            int index = (((bytes[i + start] & 0xff) ^ (crc >> 24)) & 0xff);
            crc = table[index] ^ (crc << 8);
        }
        return crc;
    }
}
