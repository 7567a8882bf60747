/*
 * Application subclass that keeps a static handle to itself and starts the BleApi service once, at
 * process start. mInstance is assigned in onCreate, so getInstance returns null until the platform
 * has created the Application. Other classes reach the shared fields only through that handle:
 * CommunicationImp adds to the error list, and BleAuth reads the MAC bytes and the int.
 */
package com.quavidex.ccgame;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.quavidex.ccgame.ble.argameapi.BleApi;

import java.util.ArrayList;

/**
 * Holds the state shared by the activities and the BLE service: the devices that failed GATT
 * setup or validation, and the device's MAC and challenge byte for authentication.
 */
public class CCGameApplication extends Application {
    /**
     * Set only in onCreate; WhiteList and BleAuth call through it without a null check.
     */
    private static CCGameApplication mInstance;
    private ArrayList<String> errorDevice = new ArrayList<>();
    private int random;
    private byte[] mac;

    public static CCGameApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // BleApi registers itself in BleManager, where MainActivity looks it up. From API 26 it
        // goes foreground as it starts, so it may be started while the app is in the background.
        Intent service = new Intent(this, BleApi.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
    }

    public ArrayList<String> getErrorDevice() {
        return errorDevice;
    }

    /**
     * An address already in the list is skipped, so repeated failures of one device leave one
     * entry. contains uses String.equals, so two case spellings of one address are stored twice.
     */
    public void setErrorDevice(String mac) {
        if (!errorDevice.contains(mac)) {
            errorDevice.add(mac);
        }
    }

    public int getRandom() {
        return random;
    }

    /**
     * BleAuth casts this to a byte before hashing, so only the low 8 bits count; for example, 300
     * and 44 give the same digest.
     */
    public void setRandom(int random) {
        this.random = random;
    }

    public byte[] getMac() {
        return mac;
    }

    public void setMac(byte[] mac) {
        this.mac = mac;
    }
}
