// Stands in for the Bluetooth LE game controller, a device that is not rebuilt here. It is played
// through Robolectric's Bluetooth shadows: it answers the app's scans, offers its GATT service when
// the app connects, sends key frames and drops the link on demand. It holds no authentication secret.
package com.quavidex.ccgame.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.quavidex.ccgame.ble.argameapi.ProtocolBtAudio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class Controller {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte[] MAC_REQUEST = {(byte) 0xFC, 0x04, 0x01, (byte) 0xFF};
    private static final int GATT_CONN_TIMEOUT = 0x08;
    private static final long TICK_MS = 200;

    public final String mac;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device;
    private final boolean offersService;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic authCharacteristic;
    private byte[] lastWritten;
    /** Out of range, the device neither advertises nor answers a connect. */
    public boolean inRange = true;

    /**
     * @param offersService false plays a device whose GATT service lacks what the app needs
     */
    public Controller(String mac, String name, boolean offersService) {
        this.mac = mac;
        this.offersService = offersService;
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        handler.post(this::tick);
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /** Advertises to each running scan while unconnected, and answers what the app wrote. */
    private void tick() {
        if (gatt != null && shadowOf(gatt).isConnected()) {
            byte[] written = shadowOf(gatt).getLatestWrittenBytes();
            if (written != lastWritten && Arrays.equals(written, MAC_REQUEST)) {
                send(macFrame());
            }
            lastWritten = written;
        } else if (inRange) {
            byte[] scanRecord = {0x03, 0x03, (byte) 0xF0, (byte) 0xFF};
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, -60, scanRecord);
            }
        }
        handler.postDelayed(this::tick, TICK_MS);
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(ProtocolBtAudio.ARGAME_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        authCharacteristic = characteristic(ProtocolBtAudio.AUTH_CHARACTERISTIC);
        service.addCharacteristic(authCharacteristic);
        if (offersService) {
            service.addCharacteristic(characteristic(ProtocolBtAudio.DATA_CHARACTERISTIC));
        }
        shadowOf(newGatt).addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            shadowOf(newGatt).allowCharacteristicNotification(characteristic);
        }
        // A real device answers after the connect call has returned; out of range, the attempt times out.
        handler.postDelayed(() -> {
            if (gatt == newGatt && inRange) {
                shadowOf(newGatt).notifyConnection(mac);
            } else if (gatt == newGatt) {
                drop();
            }
        }, 100);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /** A key frame FE 06 01 key state checksum; state 1 is down, 0 up. */
    public void sendKey(int key, boolean down) {
        send(withChecksum(new byte[]{(byte) 0xFE, 0x06, 0x01, (byte) key, (byte) (down ? 1 : 0), 0}));
    }

    /** Notifies the app of a frame on the auth characteristic. */
    public void send(byte[] frame) {
        authCharacteristic.setValue(frame);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, authCharacteristic, frame);
    }

    /** The link is lost, as when the device goes out of range. */
    public void drop() {
        BluetoothGatt lost = gatt;
        gatt = null;
        shadowOf(lost).getGattCallback().onConnectionStateChange(lost, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** FC 0A 02, the six bytes of the MAC, checksum. */
    private byte[] macFrame() {
        byte[] frame = new byte[10];
        frame[0] = (byte) 0xFC;
        frame[1] = 0x0A;
        frame[2] = 0x02;
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            frame[3 + i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return withChecksum(frame);
    }

    /** Sets the last byte so that all bytes sum to 0 mod 256. */
    public static byte[] withChecksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) (256 - sum % 256);
        return frame;
    }
}
