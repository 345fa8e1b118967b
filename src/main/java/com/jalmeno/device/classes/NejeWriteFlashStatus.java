/*
 * Groups three status records for flash writing: an erase result, the receive status of a data
 * upload, and a flash test result, each with its own update flag.
 */
package com.jalmeno.device.classes;

public class NejeWriteFlashStatus {
    public static class EraseResult{
        public boolean update;
        public byte result;
    }

    public static class RecvStatus{
        public boolean update;

        public byte status; // 当前播放的图层 0XFF 表示空闲
        public byte error_flag; // error=0表示正常，否则为错误码
        public short taskID; // 当前播放的ID
        public int prog_now; // 接受进度，当前位置
        public int prog_count; // 总结束位置
        public short echo; // 回应，新的发来就更新
    }

    public static class FlashTestStatus{
        public boolean update;

        public byte result;
    }

    /**
     * All three records are created along with the holder, so they start non-null.
     */
    public EraseResult erase = new EraseResult();
    public RecvStatus recv = new RecvStatus();
    public FlashTestStatus flashTest = new FlashTestStatus();
}
