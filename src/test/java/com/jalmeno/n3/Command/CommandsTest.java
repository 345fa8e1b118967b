/*
 * Checks byte for byte the frames that Commands builds, reading multi-byte fields as little-endian
 * through a ByteBuffer, so a wrong offset or byte order fails the test. The first test fixes the
 * CRC and BitConverter conventions that the later frame checks depend on. The flash-write test
 * splits data into blocks and checks that each block ends with its CRC byte. The header test reads
 * fields at fixed offsets in the 4096-byte image.
 */
package com.jalmeno.n3.Command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import com.jalmeno.device.classes.NejeSetting;
import com.jalmeno.device.classes.NejeWorkData;
import com.jalmeno.n3.neje.Header;
import com.jalmeno.tools.BitConverter;
import com.jalmeno.tools.CRC32_Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The frames the jobs send, the flash header, the CRC and the byte order under them. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void crcIsCrc32Mpeg2AndBitConverterIsLittleEndian() {
        // The ASCII string 123456789 is the usual CRC check input, and 0x0376E6E7 is the check
        // value of the MPEG-2 CRC-32 variant.
        assertEquals(0x0376E6E7, CRC32_Helper.CRC32("123456789".getBytes(StandardCharsets.US_ASCII)));
        byte[] b = new byte[8];
        BitConverter.PutIntToBytesArray(0x12345678, b, 0);
        BitConverter.PutFloatToBytesArray(1.0f, b, 4);
        // 0x12345678 lands as 78 56 34 12, and 1.0f, whose bits are 0x3F800000, lands as 00 00 80
        // 3F, so both are least significant byte first.
        assertArrayEquals(bytes(0x78, 0x56, 0x34, 0x12, 0, 0, 0x80, 0x3F), b);
        assertEquals(0x12345678, BitConverter.ToInt32(b, 0));
        assertEquals(1.0f, BitConverter.ToSingle(b, 4), 0);
        BitConverter.PutShortToBytesArray((short) -2, b, 0);
        // -2 as a short is 0xFFFE, which is written as FE FF.
        assertArrayEquals(bytes(0xFE, 0xFF), new byte[]{b[0], b[1]});
        assertEquals(-2, BitConverter.ToShort(b, 0));
    }

    @Test
    public void fixedFramesAndTheControlBuilders() {
        // The four control frames differ only in byte 5 (values 0 to 3); each is 8 bytes and ends
        // in 0x55.
        assertArrayEquals(bytes(0xFF, 0xAA, 8, 0x60, 1, 0, 0, 0x55), Commands.cmdPause);
        assertArrayEquals(bytes(0xFF, 0xAA, 8, 0x60, 1, 1, 0, 0x55), Commands.cmdStart);
        assertArrayEquals(bytes(0xFF, 0xAA, 8, 0x60, 1, 2, 0, 0x55), Commands.cmdIdle);
        assertArrayEquals(bytes(0xFF, 0xAA, 8, 0x60, 1, 3, 0, 0x55), Commands.cmdUnlock);
        assertArrayEquals(bytes(0xFF, 0xAA, 8, 0x60, 5, 1, 0, 0x55), Commands.NejeHoming());
        assertArrayEquals(bytes(0xFF, 0xAA, 8, 0x50, 1, 0xFF, 0, 0x55), Commands.NejeRead((byte) -1));

        // The flag and the last byte argument go to bytes 6 and 7, the second float goes to offset
        // 12, and 5000 goes to offset 24 as a float.
        byte[] location = Commands.NejeLocation((byte) 2, 1.5f, 2.5f, 3, 4, 5000, (byte) 10);
        assertEquals(29, location.length);
        assertArrayEquals(bytes(0xFF, 0xAA, 29, 0x60, 4, 0, 2, 10), java.util.Arrays.copyOf(location, 8));
        ByteBuffer l = le(location);
        assertEquals(2.5f, l.getFloat(12), 0);
        assertEquals(5000, l.getFloat(24), 0);
        assertEquals(0x55, location[28]);

        NejeSetting s = new NejeSetting();
        s.senseLevel = 7;
        s.weakLevel = 0.25f;
        s.max_rate_y = 3000;
        s.parking_pos_x = 12;
        s.m7_rule = 3;
        s.m8_delay_off = 500;
        // Fields sit at mixed widths: the sense level as a single byte at 7, rates and positions
        // as floats, m7_rule as a byte at 44 and the delay-off time as a short at 48.
        byte[] setting = Commands.NejeNewSetting((byte) 1, s);
        assertEquals(51, setting.length);
        assertEquals(7, setting[7]);
        assertEquals(0.25f, le(setting).getFloat(8), 0);
        assertEquals(3000, le(setting).getFloat(16), 0);
        assertEquals(12, le(setting).getFloat(36), 0);
        assertEquals(3, setting[44]);
        assertEquals(500, le(setting).getShort(48));
        assertEquals(0x55, setting[50]);

        NejeWorkData.Layer layer = new NejeWorkData.Layer();
        layer.type = 'P';
        layer.addr = 0x1000;
        layer.feed = 30;
        layer.pwm = 60;
        layer.image_stride = 200;
        layer.prew_h = 9;
        // The type char is stored as one byte at 9, and addr as an int at 12, while feed, pwm and
        // prew_h are floats.
        byte[] set = Commands.NejeSetLayer((byte) 0, layer);
        assertEquals(73, set.length);
        assertEquals('P', set[9]);
        assertEquals(0x1000, le(set).getInt(12));
        assertEquals(30, le(set).getFloat(24), 0);
        assertEquals(60, le(set).getFloat(32), 0);
        assertEquals(200, le(set).getShort(52));
        assertEquals(9, le(set).getFloat(68), 0);

        // The rect (10, 20, 110, 70) is stored as left 10, top 20, width 100 and height 50, not as
        // its right and bottom edges.
        byte[] erase = Commands.NejeFlashErase((byte) 1, (byte) 1, (byte) 1, (byte) 1, 9000, new RectF(10, 20, 110, 70), 'P');
        assertEquals(37, erase.length);
        assertEquals(9000, le(erase).getInt(12));
        assertEquals(10, le(erase).getFloat(16), 0);
        assertEquals(20, le(erase).getFloat(20), 0);
        assertEquals(100, le(erase).getFloat(24), 0);
        assertEquals(50, le(erase).getFloat(28), 0);
    }

    @Test
    public void flashWritesAre256ByteBlocksEndingInTheirCrcByte() {
        // 600 bytes split into 256 + 256 + 88, and each frame adds 21 bytes, giving 277, 277 and
        // 109. Byte 1 is 0xAB for frames over 255 bytes, byte 2 holds the length cut to one byte
        // (277 becomes 21), and the address at offset 8 steps by 256: 0x1000, 0x1100, 0x1200.
        byte[] data = new byte[600];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        ArrayList<byte[]> blocks = Commands.CreatWriteSFlashCommands(data, 0x1000);
        assertEquals(3, blocks.size());
        int[] sizes = {277, 277, 109};
        for (int i = 0; i < 3; i++) {
            byte[] b = blocks.get(i);
            assertEquals(sizes[i], b.length);
            assertEquals(b.length > 255 ? (byte) 0xAB : (byte) 0xAA, b[1]);
            assertEquals((byte) b.length, b[2]);
            assertEquals(0x1000 + 256 * i, le(b).getInt(8));
            assertEquals(b.length - 21, le(b).getInt(12));
            assertEquals(data[256 * i], b[16]);
            assertEquals((byte) CRC32_Helper.CRC32(b, 1, b.length - 2), b[b.length - 1]);
        }
        // Empty data produces no frames at all.
        assertEquals(0, Commands.CreatWriteSFlashCommands(new byte[0], 0).size());
    }

    @Test
    public void headerBinHoldsTheTaskThenOne64ByteRecordALayer() {
        // Byte 3 reads 1, and the checked gaps at 12, 32, 100 and 128 read all-ones bytes. The
        // layer record starts at 64, so its feed, pwm, pixel size, width and prew_h are read at 64
        // plus an offset.
        Header h = new Header();
        h.task_id = 0x1122;
        h.repeat_count = 1;
        h.layer_count = 1;
        h.addr = 0x1000;
        h.length = 0x1000 + 500;
        h.layer = new Header.Layer[]{new Header.Layer()};
        h.layer[0].type = 'P';
        h.layer[0].m7_m8_ctrl = 3;
        h.layer[0].feed = 20;
        h.layer[0].pwm = 50;
        h.layer[0].pixel_size = 0.075f;
        h.layer[0].image_width = 256;
        h.layer[0].prew_h = 7.5f;
        byte[] bin = h.CreatBin();
        ByteBuffer b = le(bin);
        assertEquals(4096, bin.length);
        assertEquals(0x1122, b.getShort(0));
        assertEquals(1, bin[3]);
        assertEquals(0x1000, b.getInt(4));
        assertEquals(0x1000 + 500, b.getInt(8));
        assertEquals(-1, b.getInt(12));
        assertEquals(-1, b.getLong(32));
        assertEquals('P', bin[65]);
        assertEquals(3, bin[67]);
        assertEquals(20, b.getFloat(64 + 16), 0);
        assertEquals(50, b.getFloat(64 + 24), 0);
        assertEquals(0.075f, b.getFloat(64 + 32), 0);
        assertEquals(-1, b.getLong(64 + 36));
        assertEquals(256, b.getShort(64 + 44));
        assertEquals(7.5f, b.getFloat(64 + 60), 0);
        assertEquals(-1, bin[128]);
    }
}
