/*
 * Holds one scan hit: the device, its rssi and its raw advertising bytes. Only the MAC address can
 * be read back, and rssi can be updated in place.
 */
package com.quavidex.ccgame.ble.argameapi;

import android.bluetooth.BluetoothDevice;

/**
 * One device found by a scan.
 */
public class DeviceScanBean {
    private BluetoothDevice device;
    private int rssi;
    private byte[] scanRecord;

    public DeviceScanBean(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public String getMacAddress() {
        return device.getAddress();
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
