/*
 * Describes one connected engraver by its model code and controller version, and holds one
 * instance of each status holder: info, flags, settings, job data, progress, laser and flash-write
 * status. The static constants give numeric model codes, work-state codes and single-bit block
 * flags.
 */
package com.jalmeno.device;

import com.jalmeno.device.classes.NejeFlag;
import com.jalmeno.device.classes.NejeInfo;
import com.jalmeno.device.classes.NejeLaserStatus;
import com.jalmeno.device.classes.NejeSetting;
import com.jalmeno.device.classes.NejeWorkData;
import com.jalmeno.device.classes.NejeWorkProgress;
import com.jalmeno.device.classes.NejeWriteFlashStatus;

public class Device {
    public static int MODEL_UNKNOW = 0x00;
    public static int MODEL_KZ_2019 = 0x14;
    public static int MODEL_BL_2019 = 0x15;
    public static int MODEL_NEJE_1 = 0x16;

    public static int MODEL_NEJE_2 = 0x17;
    public static int MODEL_NEJE_2_Plus = 0x18;
    public static int MODEL_NEJE_2_Max = 0x19;
    public static int MODEL_NEJE_2_mini = 0x1A;
    public static int MODEL_NEJE_2S = 0x1B;
    public static int MODEL_NEJE_2S_Plus = 0x1C;
    public static int MODEL_NEJE_2S_Max = 0x1D;
    public static int MODEL_NEJE_2S_mini = 0x1E;

    /**
     * Model codes fall in groups, 0x14-0x1E and 0x30-0x34, with 0x00 for unknown and 0xFF for
     * error.
     */
    public static int MODEL_NEJE_3 = 0x30;
    public static int MODEL_NEJE_3_Plus = 0x31;
    public static int MODEL_NEJE_3_Max = 0x32;
    public static int MODEL_NEJE_3_Pro = 0x33;
    public static int MODEL_NEJE_3_mini = 0x34;

    public static int MODEL_ERROR = 0xFF;

    public static byte WORK_STATE_AT_IDLE = 0;
    public static byte WORK_STATE_AT_P_PAUSE = 1;
    public static byte WORK_STATE_AT_G_PAUSE = 2;
    /**
     * Each working code is its pause code plus 16: 1 becomes 17 and 2 becomes 18.
     */
    public static byte WORK_STATE_AT_P_WORKING = 17;
    public static byte WORK_STATE_AT_G_WORKING = 18;

    public static int EX_STATE_WORK_DONE = 1;

    /**
     * Each block flag is a distinct power of two, so several fit in one byte, e.g. 2 | 16 = 18
     * means homing needed and door ajar.
     */
    public static byte NEJE_BLOCK_FLAG_TILETD = 1;
    public static byte NEJE_BLOCK_FLAG_HOMING_NEEDED = 2;
    public static byte NEJE_BLOCK_FLAG_HOMING = 4;
    public static byte NEJE_BLOCK_FLAG_HOMING_FAILED = 8;
    public static byte NEJE_BLOCK_FLAG_DOOR_AJAR = 16;

    public int model;
    public int ctrlVer;

    /**
     * Every holder is created here, so none is null after construction unless it is reassigned
     * later.
     */
    public NejeInfo nejeInfo = new NejeInfo();
    public NejeFlag nejeFlag = new NejeFlag();
    public NejeSetting nejeSetting = new NejeSetting();
    public NejeWorkData nejeWorkData = new NejeWorkData();
    public NejeWorkProgress nejeWorkProgress = new NejeWorkProgress();
    public NejeLaserStatus nejeLaserStatus = new NejeLaserStatus();
    public NejeWriteFlashStatus nejeWriteFlashStatus = new NejeWriteFlashStatus();

    public Device(int _model, int _ctrlVer){
        this.model = _model;
        this.ctrlVer = _ctrlVer;
    }
}
