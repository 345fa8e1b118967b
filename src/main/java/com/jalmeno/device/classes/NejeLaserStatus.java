/*
 * Holds the laser type and a temperature split into whole (t) and fraction (ts) bytes.
 */
package com.jalmeno.device.classes;

public class NejeLaserStatus {
    public boolean update;

    public byte laserType;
    public byte t;
    public byte ts;

    /**
     * Drops the fraction when ts is 0, so t=45 gives "45C" and ts=5 gives "45.5C".
     */
    public String GetTemperatureString(){
        if(ts == 0)
            return t + "C";
        return t + "." + ts + "C";
    }

}
