/*
 * Holds an x/y position plus work, external and block state bytes.
 */
package com.jalmeno.device.classes;

public class NejeFlag {
    public boolean update;

    public float x;
    public float y;
    public byte workState;
    public byte externState;
    public byte blockState;
}
