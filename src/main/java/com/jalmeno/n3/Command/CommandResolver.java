/*
 * Decodes a frame that has already been checked and writes its fields into the shared Device
 * state, setting each touched section's update flag. Byte 3's high nibble picks write replies
 * (0x70) or read replies (0x50). Byte 4, and for reads byte 5, pick the record. Every record is
 * guarded by a minimum length before it is indexed, and a frame that is too short, or whose type
 * is unknown, is ignored.
 */
package com.jalmeno.n3.Command;

import android.util.Size;
import android.util.SizeF;

import com.jalmeno.classes.Ver;
import com.jalmeno.device.Device;
import com.jalmeno.device.classes.NejeWorkData;
import com.jalmeno.tools.BitConverter;

public class CommandResolver
{
    /**
     * Holds the status sections that each decoded reply overwrites.
     */
    private Device device;

    public CommandResolver(Device device)
    {
        this.device = device;
    }

    public void ResolveCommand(byte[] command)
    {
        // Bytes 0 to 2 are the frame header and bytes 3 and 4 select the record, so shorter frames
        // carry nothing to decode.
        if (command.length < 5)
            return;

        // Only the high nibble decides the branch. For example, 0x53 & 0xF0 = 0x50, which goes
        // down the read path.
        int tx = command[3] & 0xF0;

        //Write
        if (tx == 0x70)
        {
            // Flash-erase reply: byte 5 is stored as the result.
            if (command[4] == 0x01 && command.length >= 6)
            {
                device.nejeWriteFlashStatus.erase.result = command[5];
                device.nejeWriteFlashStatus.erase.update = true;
            }

            //回传升级信息
            if (command[4] == 0x04 && command.length >= 20)
            {
                // Multi-byte values are taken at fixed offsets through BitConverter. Bytes 6..7
                // are echo, 10..11 taskID, 12..15 the current progress and 16..19 the total.
                device.nejeWriteFlashStatus.recv.echo = BitConverter.ToShort(command, 6);
                device.nejeWriteFlashStatus.recv.status = command[8];
                device.nejeWriteFlashStatus.recv.error_flag = command[9];
                device.nejeWriteFlashStatus.recv.taskID = BitConverter.ToShort(command, 10);
                device.nejeWriteFlashStatus.recv.prog_now = BitConverter.ToInt32(command, 12);
                device.nejeWriteFlashStatus.recv.prog_count = BitConverter.ToInt32(command, 16);
                device.nejeWriteFlashStatus.recv.update = true;
            }

            if (command[4] == 0x05 && command.length >= 6)
            {
                device.nejeWriteFlashStatus.flashTest.result = command[5];
                device.nejeWriteFlashStatus.flashTest.update = true;
            }

            // A write reply never falls through into the read decoding below.
            return;
        }

        //Read
        if (tx == 0x50)
        {
            if (command[4] == 0x01 && command.length >= 6) //设备基本信息
            {
                // Needs 26 bytes, since the last field read is byte 25.
                if (command[5] == Commands.NEJE_READ_DEVICE_INFO && command.length >= 26) //版本信息+单板基本信息
                {
                    device.nejeInfo.ver = new Ver(command, 9);
                    device.nejeInfo.workArea = new SizeF(
                            BitConverter.ToSingle(command, 12), BitConverter.ToSingle(command, 16));
                    device.nejeInfo.romSize = BitConverter.ToInt32(command, 20);
                    device.nejeInfo.maxBlocks = command[24];
                    device.nejeInfo.maxLayerVer = command[25];
                    device.nejeInfo.update = true;

                    //更新图层矩阵大小
                    int x = (int) (device.nejeInfo.workArea.getWidth() / 0.075);
                    // Sets the pixel grid from the work area at 0.075 per pixel, truncated. For
                    // example, a width of 80.0 gives 80 / 0.075 ≈ 1066.67, which becomes 1066.
                    // mmPerPixel is set to the same 0.075 so the two stay in step.
                    int y = (int) (device.nejeInfo.workArea.getHeight() / 0.075);
                    device.nejeInfo.sizeInPixel = new Size(x, y);
                    device.nejeInfo.mmPerPixel = 0.075f;
                }

                // Bytes 8..10 are state bytes and 12..19 are two floats giving the x and y
                // position.
                if (command[5] == Commands.NEJE_READ_WORK_STATUS && command.length >= 20) //设备状态及坐标
                {
                    device.nejeFlag.blockState = command[8];
                    device.nejeFlag.workState = command[9];
                    device.nejeFlag.externState = command[10];
                    device.nejeFlag.x = BitConverter.ToSingle(command, 12);
                    device.nejeFlag.y = BitConverter.ToSingle(command, 16);
                    device.nejeFlag.update = true;
                }

                // Needs 20 bytes because workTimeCnt is read from bytes 16..19.
                if (command[5] == Commands.NEJE_READ_WORK_PROG && command.length >= 20) //工作进度
                {
                    device.nejeWorkProgress.workState = command[7];
                    device.nejeWorkProgress.taskID = BitConverter.ToShort(command, 8);
                    device.nejeWorkProgress.layerDone = command[10];
                    device.nejeWorkProgress.layerCount = command[11];
                    device.nejeWorkProgress.thisLayerDoneCnt = command[12];
                    device.nejeWorkProgress.thisLayerPassSet = command[13];
                    device.nejeWorkProgress.layerProg = command[14];
                    device.nejeWorkProgress.allProg = command[15];
                    device.nejeWorkProgress.workTimeCnt = BitConverter.ToInt32(command, 16);
                    device.nejeWorkProgress.update = true;
                }

                if (command[5] == Commands.NEJE_READ_HEADER_LAYER && command.length >= 7) //工作数据
                {
                    // Java bytes are signed, so -1 here is the wire byte 0xFF, which marks the
                    // header record. Any other value is a layer index.
                    if (command[6] == -1) //Header
                    {
                        // A header shorter than 40 bytes returns before nejeWorkData.update is
                        // set, so it leaves no trace.
                        if (command.length < 40)
                            return;

                        device.nejeWorkData.header.task_id = BitConverter.ToShort(command, 8);
                        device.nejeWorkData.header.repeat_count = command[10];
                        device.nejeWorkData.header.layer_count = command[11];
                        device.nejeWorkData.header.addr = BitConverter.ToInt32(command, 12);
                        device.nejeWorkData.header.length = BitConverter.ToInt32(command, 16);
                        device.nejeWorkData.header.prew_x = BitConverter.ToSingle(command, 24);
                        device.nejeWorkData.header.prew_y = BitConverter.ToSingle(command, 28);
                        device.nejeWorkData.header.prew_w = BitConverter.ToSingle(command, 32);
                        device.nejeWorkData.header.prew_h = BitConverter.ToSingle(command, 36);
                    }
                    else //layer
                    {
                        byte index = command[6];
                        // Wire bytes 0x80..0xFF read as negative and are rejected. The index must
                        // also fit the existing layers array, and 72 bytes are needed to reach
                        // prew_h.
                        if (index < 0 || index >= device.nejeWorkData.layers.length || command.length < 72)
                            return;

                        // A layer object is created the first time its index arrives. Later
                        // replies overwrite that same object.
                        if (device.nejeWorkData.layers[index] == null)
                            device.nejeWorkData.layers[index] = new NejeWorkData.Layer();

                        NejeWorkData.Layer l = device.nejeWorkData.layers[index];
                        l.ver = command[8];
                        l.type = command[9];
                        l.repeat_count = command[10];
                        l.m7m8 = command[11];
                        l.addr = BitConverter.ToInt32(command, 12);
                        l.length = BitConverter.ToInt32(command, 16);
                        l.feed = BitConverter.ToSingle(command, 24);
                        l.feed_ovrd = BitConverter.ToSingle(command, 28);
                        l.pwm = BitConverter.ToSingle(command, 32);
                        l.pwm_ovrd = BitConverter.ToSingle(command, 36);
                        l.pixel_size = BitConverter.ToSingle(command, 40);
                        l.image_stride = BitConverter.ToShort(command, 52);
                        l.prew_x = BitConverter.ToSingle(command, 56);
                        l.prew_y = BitConverter.ToSingle(command, 60);
                        l.prew_w = BitConverter.ToSingle(command, 64);
                        l.prew_h = BitConverter.ToSingle(command, 68);
                    }
                    // A single flag covers both the header and the layers, so readers cannot tell
                    // which one changed.
                    device.nejeWorkData.update = true;
                }

                // 50 bytes are needed because m8_delay_off occupies bytes 48..49.
                if (command[5] == Commands.NEJE_READ_DEVICE_SETTING && command.length >= 50) //设备设置
                {
                    device.nejeSetting.senseLevel = command[7];
                    device.nejeSetting.weakLevel = BitConverter.ToSingle(command, 8);
                    device.nejeSetting.max_rate_x = BitConverter.ToSingle(command, 12);
                    device.nejeSetting.max_rate_y = BitConverter.ToSingle(command, 16);
                    device.nejeSetting.acc_x = BitConverter.ToSingle(command, 20);
                    device.nejeSetting.acc_y = BitConverter.ToSingle(command, 24);
                    device.nejeSetting.max_travel_x = BitConverter.ToSingle(command, 28);
                    device.nejeSetting.max_travel_y = BitConverter.ToSingle(command, 32);
                    device.nejeSetting.parking_pos_x = BitConverter.ToSingle(command, 36);
                    device.nejeSetting.parking_pos_y = BitConverter.ToSingle(command, 40);
                    device.nejeSetting.m7_rule = command[44];
                    device.nejeSetting.m8_rule = command[45];
                    device.nejeSetting.m7_delay_off = BitConverter.ToShort(command, 46);
                    device.nejeSetting.m8_delay_off = BitConverter.ToShort(command, 48);
                    device.nejeSetting.update = true;
                }

                // Bytes 7..9 are stored as they are, as laser type, t and ts.
                if (command[5] == Commands.NEJE_READ_LASER_INFO && command.length >= 10) //激光错误状态
                {
                    device.nejeLaserStatus.laserType = command[7];
                    device.nejeLaserStatus.t = command[8];
                    device.nejeLaserStatus.ts = command[9];
                    device.nejeLaserStatus.update = true;
                }
            }
        }
    }
}
