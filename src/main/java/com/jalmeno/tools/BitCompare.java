/*
 * Tests whether two values share the same low byte, ignoring sign and higher bits, so byte -1
 * matches int 255 and also int 0x1FF.
 */
package com.jalmeno.tools;

public class BitCompare {
    public static boolean Last8BitEqual(byte a, int b) {
        return (0xff & a) == (0xff & b);
    }
    public static boolean Last8BitEqual(int a, byte b) {
        return (0xff & a) == (0xff & b);
    }
    public static boolean Last8BitEqual(int a, int b) {
        return (0xff & a) == (0xff & b);
    }
}
