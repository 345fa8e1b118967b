/*
 * Holds a three-part Major.Minor.Revision version, read from dotted text or three consecutive
 * bytes.
 */
package com.jalmeno.classes;

public class Ver {
    public int Major;
    public int Minor;
    public int Revision;

    public Ver() {
    }

    /**
     * Needs at least three dot-separated integers, e.g. "3.1.0" gives 3, 1, 0; fewer parts throw.
     */
    public Ver(String version){
        String[] parts = version.split("\\.");
        Major = Integer.parseInt(parts[0]);
        Minor = Integer.parseInt(parts[1]);
        Revision = Integer.parseInt(parts[2]);
    }

    /**
     * Bytes are signed, so 0xFF gives -1.
     */
    public Ver(byte[] data, int index){
        Major = data[index + 0];
        Minor = data[index + 1];
        Revision = data[index + 2];
    }
}
