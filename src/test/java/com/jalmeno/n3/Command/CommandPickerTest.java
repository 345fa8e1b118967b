/*
 * Feeds read replies to a CommandPicker and its CommandResolver, which share one Device, and
 * checks what the device ends up holding. The picker gathers bytes across ProcessNewData calls,
 * counts accepted frames in commands_count and leaves its latest problem in error_flag. The last
 * test calls the resolver directly to find which frame lengths it refuses. JUnit makes a new
 * instance for each test, so these fields start fresh every time.
 */
package com.jalmeno.n3.Command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalmeno.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CommandPickerTest {
    private final Device device = new Device(Device.MODEL_UNKNOW, 0);
    private final CommandPicker picker = new CommandPicker(new CommandResolver(device));

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /** A read reply: FF AA len 50 01 area ... 55. */
    private static byte[] reply(int length, int area) {
        byte[] b = new byte[length];
        b[0] = (byte) 0xFF;
        b[1] = (byte) 0xAA;
        b[2] = (byte) length;
        b[3] = 0x50;
        b[4] = 1;
        b[5] = (byte) area;
        // A length under 7 would let this end byte overwrite the area byte at index 5, so callers
        // pass 9 or more.
        b[length - 1] = 0x55;
        return b;
    }

    @Test
    public void framesSplitAcrossNotificationsArePutTogether() {
        // The length byte 11 equals the array length, and bytes 45 and 3 come out as the
        // temperature string 45.3C.
        byte[] laser = bytes(0xFF, 0xAA, 11, 0x50, 1, 0x20, 0, 2, 45, 3, 0x55);
        picker.ProcessNewData(Arrays.copyOfRange(laser, 0, 2));
        picker.ProcessNewData(Arrays.copyOfRange(laser, 2, 7));
        // Only 7 of the 11 bytes have arrived, so nothing is counted until the third piece
        // completes the frame.
        assertEquals(0, picker.commands_count);
        picker.ProcessNewData(Arrays.copyOfRange(laser, 7, 11));
        assertEquals(1, picker.commands_count);
        assertEquals("45.3C", device.nejeLaserStatus.GetTemperatureString());
        assertEquals(0, picker.error_flag);
    }

    @Test
    public void leadingJunkAndABadSecondByteAreDropped() {
        byte[] laser = bytes(0xFF, 0xAA, 11, 0x50, 1, 0x20, 0, 2, 45, 0, 0x55);
        // One stray byte sits before the frame; the frame is still taken, and error_flag reads 1.
        byte[] junk = new byte[12];
        junk[0] = 0x12;
        System.arraycopy(laser, 0, junk, 1, 11);
        picker.ProcessNewData(junk);
        assertEquals(1, picker.commands_count);
        assertEquals(1, picker.error_flag);

        // FF 00: only the FF goes, and scanning stops until more data comes.
        picker.ProcessNewData(bytes(0xFF, 0x00, 0x01));
        assertEquals(3, picker.error_flag);
        // The leftover 00 01 does not stop this full frame from being accepted as the second one.
        picker.ProcessNewData(laser);
        assertEquals(2, picker.commands_count);
    }

    @Test
    public void aFrameEndingInACrcByteIsCheckedAgainstIt() {
        byte[] good = Commands.CreatWriteSFlashCommands(new byte[10], 0).get(0);
        picker.ProcessNewData(good);
        assertEquals(1, picker.commands_count);
        assertEquals(0, picker.error_flag);

        byte[] bad = good.clone();
        // This frame is 31 bytes, 10 data bytes plus 21 of framing with data starting at offset
        // 16, so index 20 is a data byte and the last byte no longer matches its CRC.
        bad[20] = 1;
        picker.ProcessNewData(bad);
        assertEquals(1, picker.commands_count);
        assertEquals(4, picker.error_flag);
        // The bad frame is gone, so a following good one is still taken.
        picker.ProcessNewData(good);
        assertEquals(2, picker.commands_count);
    }

    @Test
    public void resolverIgnoresFramesTooShortForTheirFields() {
        CommandResolver resolver = new CommandResolver(device);
        // Each frame is too short for its area, for example 25 bytes for area 1 where the 26-byte
        // frame below is accepted, and the 4-byte frame has no area byte; the assertion shows that
        // none set an update flag.
        resolver.ResolveCommand(bytes(0xFF, 0xAA, 4, 0x50));
        resolver.ResolveCommand(reply(25, 1));
        resolver.ResolveCommand(reply(19, 2));
        resolver.ResolveCommand(reply(19, 4));
        resolver.ResolveCommand(reply(49, 0x10));
        resolver.ResolveCommand(reply(9, 0x20));
        resolver.ResolveCommand(bytes(0xFF, 0xAA, 5, 0x70, 1));
        assertFalse(device.nejeInfo.update || device.nejeFlag.update || device.nejeWorkProgress.update
                || device.nejeSetting.update || device.nejeLaserStatus.update || device.nejeWriteFlashStatus.erase.update);

        byte[] header = reply(39, 8);
        header[6] = (byte) 0xFF;
        // With 0xFF and 0x80 at offset 6, neither the 39-byte header nor the 72-byte layer frame
        // marks the work data updated.
        resolver.ResolveCommand(header);
        byte[] layer = reply(72, 8);
        layer[6] = (byte) 0x80;
        resolver.ResolveCommand(layer);
        assertFalse(device.nejeWorkData.update);

        layer[6] = 0;
        // One byte short of 72 leaves the first layer unset; the full 72-byte frame with 0 at
        // offset 6 fills it.
        resolver.ResolveCommand(Arrays.copyOf(layer, 71));
        assertNull(device.nejeWorkData.layers[0]);
        resolver.ResolveCommand(layer);
        assertTrue(device.nejeWorkData.update);

        byte[] info = reply(26, 1);
        info[15] = 0x42; // 0x42000000 is 32.0f
        resolver.ResolveCommand(info);
        assertTrue(device.nejeInfo.update);
        assertEquals(32.0f, device.nejeInfo.workArea.getWidth(), 0);
        assertEquals(426, device.nejeInfo.sizeInPixel.getWidth());
    }
}
