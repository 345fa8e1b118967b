/*
 * Holds one scanned device's name, MAC address and signal strength, fixed at construction.
 */
package com.jalmeno.ble;

public class BleDevice {
    private final String deviceName;
    private final String deviceMacAddress;
    private final int deviceRSSI;

    public BleDevice(String deviceName, String deviceMacAddress, int deviceRSSI) {
        this.deviceName = deviceName;
        this.deviceMacAddress = deviceMacAddress;
        this.deviceRSSI = deviceRSSI;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public int getDeviceRSSI() {
        return deviceRSSI;
    }

    /**
     * Equality compares only the MAC address, so two records of one device with different names or
     * RSSI are equal.
     */
    @Override
    public boolean equals(Object obj) {
        BleDevice device2 = (BleDevice) obj;
        return this.deviceMacAddress.equals(device2.getDeviceMacAddress());
    }
}
