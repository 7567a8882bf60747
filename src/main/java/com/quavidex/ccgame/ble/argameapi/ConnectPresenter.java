/*
 * Sits between MainActivity and DeviceConnectModel for scanning and connecting. Scan results reach
 * addDevice, which drops unnamed and error-listed devices, refreshes RSSI for addresses already
 * listed, and appends new ones. The activity is notified only when the list grows. Model callbacks
 * about connection outcome and state are passed on to the activity. Scan start and stop each run
 * on a new thread.
 */
package com.quavidex.ccgame.ble.argameapi;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.quavidex.ccgame.CCGameApplication;
import com.quavidex.ccgame.activity.MainActivity;

import java.util.ArrayList;

public class ConnectPresenter {

    private static final String TAG = "ConnectPresenter";


    DeviceConnectModel mDeviceConnectModel;
    MainActivity mActivity;
    Context mContext;
    /**
     * One list for the presenter's lifetime, passed by reference to the activity on each notify.
     * It is emptied only by clearScanDevices.
     */
    private ArrayList<DeviceScanBean> deviceScanList = new ArrayList<>();

    public ConnectPresenter(MainActivity activity, BleApi bleApi) {
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        // The model gets the application context, not the activity.
        mDeviceConnectModel = new DeviceConnectModel(mContext, bleApi, this);
    }


    public void clearScanDevices() {
        deviceScanList.clear();
    }

    public void unRegistBroadCastReceive() {
        mDeviceConnectModel.unRegistBroadCastReceive();
    }

    public boolean isDeviceConnected(String addr) {
        return mDeviceConnectModel.isDeviceConnected(addr);
    }

    public boolean isDeviceConnecting(String addr) {
        return mDeviceConnectModel.isDeviceConnecting(addr);
    }

    //扫描蓝牙
    public void startScan() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "startScan");
                // Stopping first means a repeated call restarts a running scan. The two results
                // are only logged.
                boolean stateStop = mDeviceConnectModel.stopScan();
                Log.e(TAG, "stopScan:state : " + stateStop);
                boolean state = mDeviceConnectModel.startScan();
                Log.e(TAG, "startScan:state : " + state);
            }
        }).start();
    }

    public void stopScan() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "stopScan");
                boolean state = mDeviceConnectModel.stopScan();
                Log.e(TAG, "stopScan : " + state);
            }
        }).start();

    }

    //添加设备
    public void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.e(TAG, "addDevice: " + device.getName() + "; " + device.getAddress());
        if ("".equals(device.getName()) || device.getName() == null) { //设备没有名称，显示不出
            return;
        }

        ArrayList<String> errorDevice = CCGameApplication.getInstance().getErrorDevice();
        // Addresses are matched case-insensitively against the application's error list.
        for (String mac : errorDevice) { //异常设备，不添加
            if (mac.equalsIgnoreCase(device.getAddress())) {
                Log.e(TAG, "device is errorDevice: " + device.getAddress() + "");
                return; //不显示
            }
        }

        boolean isExist = false;
        synchronized (deviceScanList) {
            for (DeviceScanBean listDev : deviceScanList) {
                // This match is case-sensitive, unlike the error-list match.
                if (listDev.getMacAddress().equals(device.getAddress())) {
                    isExist = true; //相同设备存在列表
                    // RSSI changes in place without a notify, so the shown value updates only on
                    // the next list change.
                    listDev.setRssi(rssi);
                    break;
                }
            }
        }

        if (!isExist) { //不存在列表中 则添加
            Log.e(TAG, device.getAddress() + "  " + device.getName());
            DeviceScanBean dsb = new DeviceScanBean(device, rssi, scanRecord);
            deviceScanList.add(dsb);
            mActivity.notifyScanAdapterDataChange(deviceScanList); //列表变化，通知列表更新数据
        }
    }

    public void connectDevice(String macAddr) {
        mDeviceConnectModel.connectDevice(macAddr);
    }

    public void connectDeviceSuccess(String macAddr) {
        // The whole list is sent again so the adapter can redraw connection state.
        mActivity.notifyScanAdapterDataChange(deviceScanList);
    }

    public void connectDeviceFail(String macAddr) {
        mActivity.connectDeviceFail();
    }

    public void deviceConnected(String deviceAddr) {
        mActivity.connectDeviceSuccess(deviceAddr);
    }

    public void deviceDisConnected(String deviceAddr) {
        mActivity.connectDisDevice(deviceAddr);
    }

}
