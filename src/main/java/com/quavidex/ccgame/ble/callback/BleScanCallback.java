/*
 * Listener that gets each device reported by a BLE scan with its rssi and raw advertising bytes.
 */
package com.quavidex.ccgame.ble.callback;

import android.bluetooth.BluetoothDevice;

public interface BleScanCallback {

    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
