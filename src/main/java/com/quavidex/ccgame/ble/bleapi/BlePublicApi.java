/*
 * Connect flow: connect closes any old gatt for the address, marks the address 1 and calls
 * connectGatt. onConnectionStateChange then stores the gatt, marks it 2 and starts discovery.
 * onServicesDiscovered asks the subclass's getCommunication for the channel; on success it marks
 * the address 8 and calls sendCmdAfterConnected, otherwise it disconnects. Notifications go to
 * parseData, and write results go to the two write callbacks. Both maps are concurrent because the
 * GATT callbacks and the public methods touch them from different threads. Every state change goes
 * through setConnectState.
 */
package com.quavidex.ccgame.ble.bleapi;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.util.Log;

import com.quavidex.ccgame.activity.MainActivity;
import com.quavidex.ccgame.ble.callback.BleScanCallback;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BLE central over android.bluetooth: scans, keeps one GATT connection per device address and
 * hands the GATT events to the subclass. Connect states: 1 connecting, 2 connected (services
 * being discovered), 4 disconnected, 8 channel ready.
 */
public abstract class BlePublicApi extends Service {
    private static final String TAG = BlePublicApi.class.getSimpleName();
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTED = 4;
    public static final int STATE_COMMUNICATE = 8;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * Holds a gatt only while it may be live: a disconnect removes and closes it, so
     * getWriteCharacteristic and writeData give null or false for an address missing here.
     */
    private final Map<String, BluetoothGatt> mGatts = new ConcurrentHashMap<>();
    /**
     * Never cleared, so an address keeps its last state; an address never seen reads as 4.
     */
    private final Map<String, Integer> mConnectStates = new ConcurrentHashMap<>();
    /**
     * Both flags start false, so reconnects and status broadcasts stay off until a caller sets
     * them.
     */
    private boolean needAutoReConnect;
    private boolean needConnectStatusBroadcast;

    public abstract void communicateInit(String addr);

    public abstract void communicateInitAll();

    public abstract boolean getCommunication(String macAddr);

    public abstract boolean isCommunicate(String macAddr);

    public abstract void sendCmdAfterConnected(String macAddr);

    public abstract void parseData(String macAddr, byte[] data);

    public abstract void writeDataCallback(String macAddr, byte[] data);

    public abstract void reliableWriteDataCallback(String macAddr, byte[] data, int status);

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Without a Bluetooth service or adapter, mAdapter stays null; getBleAdapterState then
        // returns -1, and every scan and connect is refused.
        mAdapter = (manager != null) ? manager.getAdapter() : null;
    }

    @Override
    public void onDestroy() {
        // close() unregisters the callback, so no disconnect callback clears these gatts;
        // communicateInitAll below drops the channels instead. mConnectStates keeps the last
        // states.
        stopScan();
        for (BluetoothGatt gatt : mGatts.values()) {
            gatt.close();
        }
        mGatts.clear();
        communicateInitAll();
        super.onDestroy();
    }

    public void setNeedAutoReConnect(boolean needAutoReConnect) {
        this.needAutoReConnect = needAutoReConnect;
    }

    public void setNeedConnectStatusBroadcast(boolean needConnectStatusBroadcast) {
        this.needConnectStatusBroadcast = needConnectStatusBroadcast;
    }

    /**
     * @return 0 when the scan started
     */
    public int startScanFilterByService(final BleScanCallback bleScanCallback, UUID[] serviceUuids) {
        if (getBleAdapterState() != 0) {
            return -1;
        }
        // Any running scan is stopped first, so only one LeScanCallback is active and stopScan can
        // always find it.
        stopScan();
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                bleScanCallback.onLeScan(device, rssi, scanRecord);
            }
        };
        // If startLeScan returns false, the wrapper stays in mLeScanCallback and a later stopScan
        // still passes it to stopLeScan.
        return mAdapter.startLeScan(serviceUuids, mLeScanCallback) ? 0 : -1;
    }

    public void stopScan() {
        if (mAdapter != null && mLeScanCallback != null) {
            mAdapter.stopLeScan(mLeScanCallback);
            // Cleared so a second stopScan does nothing.
            mLeScanCallback = null;
        }
    }

    public boolean connect(String addr) {
        // checkBluetoothAddress accepts only upper-case hex, so an address such as
        // "c0:11:22:33:44:01" is rejected here.
        if (getBleAdapterState() != 0 || !BluetoothAdapter.checkBluetoothAddress(addr)) {
            return false;
        }
        // Closing the previous gatt first keeps one gatt per address. A reconnect from the
        // disconnect callback finds none, because that path has already removed it.
        BluetoothGatt old = mGatts.remove(addr);
        if (old != null) {
            old.close();
        }
        setConnectState(addr, STATE_CONNECTING);
        // autoConnect is false, so this makes one direct attempt; its outcome arrives in
        // mGattCallback.
        BluetoothGatt gatt = mAdapter.getRemoteDevice(addr).connectGatt(this, false, mGattCallback);
        if (gatt == null) {
            setConnectState(addr, STATE_DISCONNECTED);
            return false;
        }
        // The callback may already have run inside connectGatt and stored or dropped this gatt.
        if (getConnectState(addr) != STATE_DISCONNECTED) {
            mGatts.put(addr, gatt);
        }
        return true;
    }

    public void disconnect(String addr) {
        BluetoothGatt gatt = (addr != null) ? mGatts.get(addr) : null;
        if (gatt != null) {
            // This only requests the disconnect; the gatt is removed and closed later in
            // onConnectionStateChange.
            gatt.disconnect();
        }
    }

    /**
     * @return 0 when the adapter is on
     */
    public int getBleAdapterState() {
        return (mAdapter != null && mAdapter.isEnabled()) ? 0 : -1;
    }

    public int getConnectState(String addr) {
        Integer state = (addr != null) ? mConnectStates.get(addr) : null;
        // An unknown or null address reads as 4, so DeviceConnectModel sees it as neither
        // connected nor connecting.
        return (state != null) ? state : STATE_DISCONNECTED;
    }

    /**
     * Returns any characteristic of the service whether or not it is writable. It gives null at
     * the first missing step: no gatt, no service yet (before discovery completes), or no such
     * characteristic.
     */
    public BluetoothGattCharacteristic getWriteCharacteristic(String addr, UUID service, UUID characteristic) {
        BluetoothGatt gatt = mGatts.get(addr);
        BluetoothGattService gattService = (gatt != null) ? gatt.getService(service) : null;
        return (gattService != null) ? gattService.getCharacteristic(characteristic) : null;
    }

    /**
     * Turns notification on locally and on the device, through its client configuration
     * descriptor.
     */
    public boolean setCharacteristicNotification(String addr, UUID service, UUID characteristic) {
        BluetoothGattCharacteristic gattCharacteristic = getWriteCharacteristic(addr, service, characteristic);
        BluetoothGatt gatt = mGatts.get(addr);
        // Returns early if the gatt, the characteristic or the local enable is missing, so no
        // descriptor write is queued then.
        if (gatt == null || gattCharacteristic == null || !gatt.setCharacteristicNotification(gattCharacteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // True only means the write was accepted for sending. The device's confirmation would come
        // to onDescriptorWrite, which mGattCallback does not override.
        return gatt.writeDescriptor(descriptor);
    }

    public boolean writeData(String addr, BluetoothGattCharacteristic characteristic, ArrayList<byte[]> datas) {
        BluetoothGatt gatt = mGatts.get(addr);
        // Nothing is written until isCommunicate reports the channel ready, so writes between
        // connect and channel setup return false.
        if (gatt == null || characteristic == null || !isCommunicate(addr)) {
            return false;
        }
        boolean ok = true;
        for (byte[] data : datas) {
            characteristic.setValue(data);
            // The loop goes on after a refused chunk and returns false if any chunk was refused;
            // an empty list returns true.
            ok &= gatt.writeCharacteristic(characteristic);
        }
        return ok;
    }

    private void setConnectState(String addr, int state) {
        // The state is stored before the broadcast, so a receiver that calls getConnectState
        // already sees the new value.
        mConnectStates.put(addr, state);
        if (needConnectStatusBroadcast) {
            Intent intent = new Intent(MainActivity.ACTION_DEVICE_CONNECT_STATUS);
            intent.putExtra(MainActivity.EXTRA_DEVICE_CONNECT_STATUS, state);
            intent.putExtra(MainActivity.EXTRA_DEVICE_CONNECT_STATUS_ADDRESS, addr);
            sendBroadcast(intent);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String addr = gatt.getDevice().getAddress();
            Log.e(TAG, "onConnectionStateChange: " + addr + ", status " + status + ", state " + newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // The gatt must be in mGatts before discovery finishes, because getCommunication
                // reads the characteristics through it.
                mGatts.put(addr, gatt);
                setConnectState(addr, STATE_CONNECTED);
                // The result arrives in onServicesDiscovered, which moves the state from 2 to 8 or
                // disconnects.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                mGatts.remove(addr);
                gatt.close();
                // The channel is dropped before the state broadcast, so a listener told of state 4
                // finds no channel left.
                communicateInit(addr);
                setConnectState(addr, STATE_DISCONNECTED);
                // A link lost with an error status is connected again; a disconnect asked for
                // here ends with GATT_SUCCESS.
                if (needAutoReConnect && status != BluetoothGatt.GATT_SUCCESS) {
                    // connect makes its own checks; if the adapter is off it returns false and no
                    // further retry follows.
                    connect(addr);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String addr = gatt.getDevice().getAddress();
            // getCommunication runs only after a successful discovery. If it returns false, for
            // example because a characteristic is missing, disconnect follows, and that callback
            // then clears the gatt and reports 4.
            if (status == BluetoothGatt.GATT_SUCCESS && getCommunication(addr)) {
                setConnectState(addr, STATE_COMMUNICATE);
                sendCmdAfterConnected(addr);
            } else {
                disconnect(addr);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from every characteristic of the device arrive here; parseData gets
            // only the address and the bytes, not which characteristic sent them.
            parseData(gatt.getDevice().getAddress(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String addr = gatt.getDevice().getAddress();
            // Every failed status, not only a failed reliable write, goes to
            // reliableWriteDataCallback together with the status code.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeDataCallback(addr, characteristic.getValue());
            } else {
                reliableWriteDataCallback(addr, characteristic.getValue(), status);
            }
        }
    };
}
