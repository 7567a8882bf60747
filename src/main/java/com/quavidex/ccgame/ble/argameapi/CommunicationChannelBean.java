package com.quavidex.ccgame.ble.argameapi;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The pair of GATT characteristics for one device: auth, which has notifications enabled, and
 * data. isCommunicate treats a bean with either one null as not ready.
 */
public class CommunicationChannelBean {
    BluetoothGattCharacteristic authCharacteristic;
    BluetoothGattCharacteristic dataCharacteristic;

    public CommunicationChannelBean(BluetoothGattCharacteristic authCharacteristic, BluetoothGattCharacteristic dataCharacteristic) {
        this.authCharacteristic = authCharacteristic;
        this.dataCharacteristic = dataCharacteristic;
    }


    public BluetoothGattCharacteristic getAuthCharacteristic() {
        return authCharacteristic;
    }

    public void setAuthCharacteristic(BluetoothGattCharacteristic authCharacteristic) {
        this.authCharacteristic = authCharacteristic;
    }

    public BluetoothGattCharacteristic getDataCharacteristic() {
        return dataCharacteristic;
    }

    public void setDataCharacteristic(BluetoothGattCharacteristic dataCharacteristic) {
        this.dataCharacteristic = dataCharacteristic;
    }
}
