/*
 * Rebuilds frames from a byte stream that may arrive in arbitrary chunks, and hands each complete,
 * checked frame to a CommandResolver. Bytes pile up in a buffer across calls. Problems are ORed
 * into error_flag, which nothing here clears.
 */
package com.jalmeno.n3.Command;

import com.jalmeno.tools.BitCompare;
import com.jalmeno.tools.CRC32_Helper;

import java.util.ArrayList;

/**
 * 协议接收处理.
 */
public class CommandPicker
{
    /** 错误标志_不以0xFF字节开头 */
    byte ERROR_FLAG_NOT_START_WITH_0xFF = 1;
    /** 错误标志_不以0xAA,0xAB开头 */
    byte ERROR_FLAG_NOT_FOLLOW_WITH_0xAA_0xAB = 2;
    /** 错误标志_结束校验错误 */
    byte ERROR_FLAG_END_CHECK_ERROR = 4;

    /** 错误标志.接收过程中发生 */
    public byte error_flag;

    /** 已接收字节数 */
    public long bytes_count;

    /** 已接收报文数 */
    public long commands_count;

    CommandResolver resolver;

    /**
     * Holds leftover bytes between calls as unsigned values 0..255, so they can be compared to
     * 0xFF or 0xAA directly.
     */
    ArrayList<Integer> list = new ArrayList<>(1024);

    public CommandPicker(CommandResolver resolver)
    {
        this.resolver = resolver;
    }

    /** 重置解析环境, 以便下次重新解析 */
    public void Reset()
    {
        // Only the buffer is cleared; error_flag and both counters keep their values.
        list.clear();
    }

    /** 扫描并提取【报文】
     * 提取过程中出现的错误记录在 error_flag 中 */
    public void ProcessNewData(byte[] data)
    {
        if (data.length == 0)
            return; //空数据

        // Counts every byte received, including bytes later discarded as garbage.
        bytes_count += data.length;
        for (byte f : data)
            list.add(0xFF & f);

        while (true)
        {
            // Short-circuit: an empty list never reaches get(0). Three bytes are needed to read
            // the header and the length.
            if (list.size() == 0 || list.get(0) == 0xFF)
            {
                if (list.size() < 3)
                    return; //数据不足

            } else {
                error_flag |= ERROR_FLAG_NOT_START_WITH_0xFF;
                list.remove(0);
                continue;
            }

            if (list.get(1) == 0xAA || list.get(1) == 0xAB)
            {
                //合法 报文头
            } else {
                error_flag |= ERROR_FLAG_NOT_FOLLOW_WITH_0xAA_0xAB;//报文错误标志
                list.remove(0);
                return;
            }

            // Total frame length: 0xAA gives 0..255 and 0xAB adds 256. For example, FF AB 10 means
            // 256 + 16 = 272 bytes, header included.
            int count = 256 * (list.get(1) - 0xAA) + list.get(2);
            if (count < 3)
            {
                error_flag |= ERROR_FLAG_NOT_FOLLOW_WITH_0xAA_0xAB;//报文错误标志
                list.remove(0);
                return;
            }
            if (list.size() < count)
                return; //数据不足


            byte[] command = new byte[count];
            for (int i = 0; i < count; i++)
            {
                command[i] = (byte) (0xFF & list.get(0));
                // The frame is taken out of the buffer before checking, so a failed check drops it
                // along with its bytes.
                list.remove(0);
            }

            //检查
            //结尾为0x55时不做校验, 否则为CRC32校验
            if (command[count - 1] == 0x55) {} else
            {
                byte check = command[count - 1];
                // Compares the last byte with the low 8 bits of a CRC32 called with offset 1 and
                // count-2.
                if (BitCompare.Last8BitEqual(check, CRC32_Helper.CRC32(command, 1, count - 2)) == false)
                {
                    //报文错误标志
                    error_flag |= ERROR_FLAG_END_CHECK_ERROR;
                    return;
                }
            }

            // The loop then looks for a further frame in the same buffer.
            commands_count++;
            //处理报文
            resolver.ResolveCommand(command);
        }
    }
}
