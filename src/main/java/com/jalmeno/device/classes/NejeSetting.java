/*
 * Holds per-axis max rate, acceleration and travel, weak and sense levels, a parking position, and
 * M7/M8 rules with off-delays.
 */
package com.jalmeno.device.classes;

public class NejeSetting {
    public boolean update;

    public float max_rate_x;
    public float max_rate_y;
    public float acc_x;
    public float acc_y;
    public float max_travel_x;
    public float max_travel_y;
    public float weakLevel;
    public byte senseLevel;

    public float parking_pos_x;
    public float parking_pos_y;
    public byte m7_rule;
    public short m7_delay_off;
    public byte m8_rule;
    public short m8_delay_off;
}
