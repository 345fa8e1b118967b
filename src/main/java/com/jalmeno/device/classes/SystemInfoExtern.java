/*
 * Holds MCU type, uuid, flash size and sflash size, plus check_code and ble_mac_addr byte arrays.
 */
package com.jalmeno.device.classes;

public class SystemInfoExtern {
    public boolean update;

    public int mcu_type;
    public byte[] mcu_uuid;
    public int mcu_flash_size;
    public int sflash_size;
    public byte[] check_code;
    public byte[] ble_mac_addr;
}
