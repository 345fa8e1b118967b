/*
 * Holds job progress: overall progress, work state, task id, layer count and layers done, current
 * layer progress and passes, and a work time count.
 */
package com.jalmeno.device.classes;

public class NejeWorkProgress {
    public boolean update;

    public byte allProg;

    public byte workState;
    public short taskID;
    public byte layerCount;
    public byte layerDone;
    public byte layerProg;
    public byte thisLayerPassSet; // 本图层设定的次数
    public byte thisLayerDoneCnt; // 本图层已完成遍数
    public int workTimeCnt;
}
