/*
 * Scan hits go from BleApi through mScanCallback to ConnectPresenter.addDevice. connectDevice
 * reports at once only whether the connect request was accepted. Later state changes arrive as
 * ACTION_DEVICE_CONNECT_STATUS broadcasts, which the receiver turns into presenter calls. The
 * receiver is registered in the constructor, so unRegistBroadCastReceive must run before the
 * context goes away. BlePublicApi sends these broadcasts only while its needConnectStatusBroadcast
 * flag is on.
 */
package com.quavidex.ccgame.ble.argameapi;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.quavidex.ccgame.activity.MainActivity;
import com.quavidex.ccgame.ble.bleapi.BlePublicApi;
import com.quavidex.ccgame.ble.callback.BleScanCallback;

/**
 * Runs scans and connects through BleApi, and reports scan results and connect-state changes to
 * ConnectPresenter.
 */
public class DeviceConnectModel {
    private static final String TAG = "DeviceConnectModel";

    private Context mContext;
    private BleApi mBleApi;
    private ConnectPresenter mPresenter;

    private BleScanCallback mScanCallback = new BleScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            mPresenter.addDevice(device, rssi, scanRecord);
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state extra defaults to 4, so a broadcast without it is reported as a
            // disconnect. Only states 8 and 4 reach the presenter; states 1 and 2 are logged and
            // dropped.
            int state = intent.getIntExtra(MainActivity.EXTRA_DEVICE_CONNECT_STATUS, BlePublicApi.STATE_DISCONNECTED);
            String addr = intent.getStringExtra(MainActivity.EXTRA_DEVICE_CONNECT_STATUS_ADDRESS);
            Log.e(TAG, "connect status: " + addr + ", " + state);
            if (state == BlePublicApi.STATE_COMMUNICATE) {
                mPresenter.deviceConnected(addr);
            } else if (state == BlePublicApi.STATE_DISCONNECTED) {
                mPresenter.deviceDisConnected(addr);
            }
        }
    };

    public DeviceConnectModel(Context context, BleApi bleApi, ConnectPresenter presenter) {
        mContext = context;
        mBleApi = bleApi;
        mPresenter = presenter;
        IntentFilter filter = new IntentFilter(MainActivity.ACTION_DEVICE_CONNECT_STATUS);
        // From API 33 a receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED
        // accepts broadcasts from this app only, which includes those sent by
        // BlePublicApi.setConnectState.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
    }

    public boolean startScan() {
        // The one-argument overload belongs to BleApi; a result of 0 means the scan started, and
        // any other value becomes false.
        return mBleApi.startScanFilterByService(mScanCallback) == 0;
    }

    public boolean stopScan() {
        mBleApi.stopScan();
        // Always true, since stopScan reports nothing.
        return true;
    }

    public void connectDevice(String macAddr) {
        // A true result only means connectGatt was started; the ready channel is reported later
        // through the status broadcast.
        if (mBleApi.connect(macAddr)) {
            mPresenter.connectDeviceSuccess(macAddr);
        } else {
            mPresenter.connectDeviceFail(macAddr);
        }
    }

    public boolean isDeviceConnected(String addr) {
        return mBleApi.getConnectState(addr) == BlePublicApi.STATE_COMMUNICATE;
    }

    public boolean isDeviceConnecting(String addr) {
        int state = mBleApi.getConnectState(addr);
        // States 1 and 2 both count as in progress, because a connected device still needs service
        // discovery and channel setup before it reaches 8.
        return state == BlePublicApi.STATE_CONNECTING || state == BlePublicApi.STATE_CONNECTED;
    }

    public void unRegistBroadCastReceive() {
        // Android throws IllegalArgumentException if the receiver is unregistered twice, so this
        // must run once per model.
        mContext.unregisterReceiver(mReceiver);
    }
}
