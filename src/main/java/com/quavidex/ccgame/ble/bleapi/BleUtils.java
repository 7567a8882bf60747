/*
 * Reports whether a Bluetooth adapter exists and is turned on, reading it from the context's
 * BluetoothManager; a missing service or adapter counts as off.
 */
package com.quavidex.ccgame.ble.bleapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BleUtils {

    public static boolean isBluetoothOpen(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (manager != null) ? manager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }
}
