/*
 * Speaks a small byte-frame protocol with one Bluetooth LE game device, on top of the BleApi
 * passed in. Outgoing commands are built as byte arrays and handed to BleApi.writeData on the auth
 * or data characteristic of the channel known for an address. Incoming notifications go through
 * parseData, which turns them into local broadcasts. The MAC query and auth challenge share state
 * through the CCGameApplication singleton: the MAC from one reply and the random byte of each
 * challenge are stored there. Notifications on the data characteristic are only switched on when
 * sendCmdAfterConnected's delayed task runs.
 */
package com.quavidex.ccgame.ble.argameapi;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.quavidex.ccgame.CCGameApplication;
import com.quavidex.ccgame.utils.BleAuth;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ProtocolBtAudio {
    private static final String TAG = ProtocolBtAudio.class.getSimpleName();

    /**
     * Return codes of the command methods; every path that does not end in a successful writeData
     * returns CMD_SEND_FAIL.
     */
    public static final int CMD_SEND_SUCCESS = 0;
    public static final int CMD_SEND_FAIL = 1;
    /**
     * Service and characteristic UUIDs; only the service and DATA_CHARACTERISTIC are used here, by
     * the delayed notification task, while writes take their characteristics from the channel
     * bean.
     */
    public static final UUID ARGAME_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID AUTH_CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_CHARACTERISTIC = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * Carries broadcasts, the per-address channel lookup, writes and notification setup; every
     * command method dereferences it, so it must not be null.
     */
    BleApi mBleApi = null;

    public ProtocolBtAudio(BleApi mBleApi) {
        this.mBleApi = mBleApi;
    }

    /**
     * Enables notifications 500 ms later on a Timer background thread rather than inline, so the
     * caller returns at once; a new Timer is created for each call.
     */
    void sendCmdAfterConnected(String btAddr){
        Timer t = new Timer();
        t.schedule(new DelaySendCmdAfterConnected(btAddr),500);
    }

    void sendBroadcast(Intent intent){
        mBleApi.sendBroadcast(intent);
    }
    /**
     * Writes one empty payload to the data characteristic. An empty address returns fail without
     * writing; with no known channel a null characteristic is passed on, and the result depends
     * only on writeData.
     */
    public int setData( String btAddr) {
        int ret = CMD_SEND_FAIL;
        if (!TextUtils.isEmpty(btAddr)) {
            ArrayList<byte[]> sendDatas = new ArrayList<>();
            byte[] bytesConfig = {};
            sendDatas.add(bytesConfig);
            CommunicationChannelBean channel = mBleApi.mCommunication.getCommunicationChannel(btAddr);
            boolean ok = mBleApi.writeData(btAddr, (channel != null) ? channel.getDataCharacteristic() : null, sendDatas);
            if (ok) {
                ret = CMD_SEND_SUCCESS;
            }
        }
        return ret;
    }
    /**
     * Sends the fixed four-byte MAC query to the auth characteristic; the device's reply is the
     * 10-byte 0xFC frame handled in parseData.
     */
    public int getMac( String btAddr) {
        int ret = CMD_SEND_FAIL;
        if (!TextUtils.isEmpty(btAddr)) {
            ArrayList<byte[]> sendDatas = new ArrayList<>();
            byte[] bytesConfig = {(byte) 0xFC, 0X04, 0X01, (byte) 0xFF};
            sendDatas.add(bytesConfig);
            CommunicationChannelBean channel = mBleApi.mCommunication.getCommunicationChannel(btAddr);
            boolean ok = mBleApi.writeData(btAddr, (channel != null) ? channel.getAuthCharacteristic() : null, sendDatas);
            if (ok) {
                ret = CMD_SEND_SUCCESS;
            }
        }
        return ret;
    }
    /**
     * Builds a five-byte auth challenge around one random byte and keeps that byte in the
     * application singleton, where later reply checking can reach it.
     */
    public int getAuth(String btAddr) {
        int ret = CMD_SEND_FAIL;
        if (!TextUtils.isEmpty(btAddr)) {
            Random r = new SecureRandom();
            // nextInt(255) yields 0 to 254, so the value always fits the single unsigned byte it
            // is packed into below.
            int random = r.nextInt(255);
            CCGameApplication.getInstance().setRandom(random);
            // 261 is the sum of the three fixed bytes 0xFF, 0x05 and 0x01. The loop reduces the
            // total into 1..256, and check then makes all five bytes sum to a multiple of 256.
            // Example: random 10 gives 271, then 15, and check 241; 261+10+241 = 512. With random
            // 251, all stops at 256 and check is 0.
            int all = 261 + random;
            while (all > 256) {
                all = all - 256;
            }
            int check = 256 - all;
            ArrayList<byte[]> sendDatas = new ArrayList<>();
            byte[] bytesConfig = {(byte) 0xFF, 0X05, 0X01, (byte) random, (byte) check};
            sendDatas.add(bytesConfig);
            CommunicationChannelBean channel = mBleApi.mCommunication.getCommunicationChannel(btAddr);
            boolean ok = mBleApi.writeData(btAddr, (channel != null) ? channel.getAuthCharacteristic() : null, sendDatas);
            if (ok) {
                ret = CMD_SEND_SUCCESS;
            }
        }
        return ret;
    }

    public int updateKey(String btAddr) {
        return CMD_SEND_SUCCESS;
    }

    /**
     * Dispatches on length, first byte and selected later bytes; byte 1 and trailing bytes are not
     * inspected. Any frame matching no branch falls through to the generic key-value broadcast,
     * and a null array is only logged.
     */
    public void parseData(String btAddr, byte[] values) {
        Log.e(TAG, "parseData:" + byteArrayToString(values));
        if (values != null) {
            // MAC reply: bytes 3 to 8 are the six address bytes. The "send.auth" broadcast is sent
            // after the MAC is stored, so receivers can rely on it being set.
            if (values.length == 10 && values[0] == (byte) 0xFC && values[2] == 0X02) {
                byte[] mac = new byte[6];
                System.arraycopy(values, 3, mac, 0, 6);
                CCGameApplication.getInstance().setMac(mac);
                sendBroadcast(new Intent("send.auth"));

                Log.e(TAG, "mac[i]:" + byteArrayToString(mac));
            } else if (values.length == 20 && values[0] == (byte) 0xFF && values[2] == 0x02) {
                boolean result = BleAuth.getAuth(values);
                Log.e(TAG, "auth: " + result);
                if (result) {
                    sendBroadcast(new Intent("auth.success"));
                } else {
                    sendBroadcast(new Intent("auth.fail"));
                }
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X01 && values[4] == 0X01) {
                sendBroadcast(new Intent("action.trigger.pressed.down"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X01 && values[4] == 0X00) {
                sendBroadcast(new Intent("action.trigger.pressed.up"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X02 && values[4] == 0X01) {
                sendBroadcast(new Intent("action.change.bullet.down"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X02 && values[4] == 0X00) {
                sendBroadcast(new Intent("action.change.bullet.up"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X03 && values[4] == 0X01) {
                sendBroadcast(new Intent("action.change.review.down"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X03 && values[4] == 0X00) {
                sendBroadcast(new Intent("action.change.review.up"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X04 && values[4] == 0X01) {
                sendBroadcast(new Intent("action.on.up.down"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X04 && values[4] == 0X00) {
                sendBroadcast(new Intent("action.on.up.up"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X05 && values[4] == 0X01) {
                sendBroadcast(new Intent("action.on.down.dwon"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X05 && values[4] == 0X00) {
                sendBroadcast(new Intent("action.on.down.up"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X06 && values[4] == 0X01) {
                sendBroadcast(new Intent("action.on.left.down"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X06 && values[4] == 0X00) {
                sendBroadcast(new Intent("action.on.left.up"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X07 && values[4] == 0X01) {
                sendBroadcast(new Intent("action.on.right.down"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X07 && values[4] == 0X00) {
                sendBroadcast(new Intent("action.on.right.up"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X08 && values[4] == 0X01) {
                sendBroadcast(new Intent("action.on.jump.down"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X08 && values[4] == 0X00) {
                sendBroadcast(new Intent("action.on.jump.up"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X09 && values[4] == 0X01) {
                sendBroadcast(new Intent("action.on.squat.down"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X09 && values[4] == 0X00) {
                sendBroadcast(new Intent("action.on.squat.up"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X0A && values[4] == 0X01) {
                sendBroadcast(new Intent("action.change.weapon.down"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X0A && values[4] == 0X00) {
                sendBroadcast(new Intent("action.change.weapon.up"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X0B && values[4] == 0X01) {
                sendBroadcast(new Intent("action.change.review.down"));
            } else if (values.length == 6 && values[0] == (byte) 0xFE && values[2] == 0x01 && values[3] == 0X0B && values[4] == 0X00) {
                sendBroadcast(new Intent("action.change.review.up"));
            } else {
                Intent mIntent = new Intent("action.onkey.value");
                mIntent.putExtra("intent.onkey.value", toHexString(values));
                sendBroadcast(mIntent);
            }

        }
    }

    /**
     * Formats each byte as two lowercase hex digits joined by dashes, for example {0x0A, 0xFF}
     * gives "0a-ff". A null or empty array gives "".
     */
    private String toHexString(byte[] hexMsg) {
        String result = "";
        if (hexMsg != null && hexMsg.length >= 1) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < hexMsg.length; i++) {
                // Masking with 0xFF makes negative bytes unsigned before the compare, so 0xFF
                // counts as 255 rather than -1.
                if ((hexMsg[i] & 0x0FF) < 0x10) // 0~F前面补零
                {
                    stringBuilder.append("0");
                }
                // The dash goes after every byte but the last, so the result has no trailing
                // separator.
                if (i != hexMsg.length - 1)
                    stringBuilder.append(Integer.toHexString(0x0FF & hexMsg[i]) + "-");
                else
                    stringBuilder.append(Integer.toHexString(0x0FF & hexMsg[i]));
            }
            result = stringBuilder.toString().toLowerCase();
        }
        return result;
    }

    /**
     * Holds the address for the delayed notification setup; run executes on the Timer's thread,
     * not the caller's.
     */
    private class DelaySendCmdAfterConnected extends TimerTask {

        String addr = "";

        public DelaySendCmdAfterConnected(String addr) {
            this.addr = addr;
        }

        /**
         * The boolean only records whether notification setup was accepted and is logged; no retry
         * follows a false.
         */
        public void run() {
            boolean ok = mBleApi.setCharacteristicNotification(addr, ARGAME_SERVICE, DATA_CHARACTERISTIC);
            Log.e(TAG, "DATA_CHARACTERISTIC>>>notify: " + ok);
        }
    }

    /**
     * Only logs the status and the first byte of the written data.
     */
    public void reliableWriteDataCallback(String btAddr, byte[] values, int ret) {
        Log.e(TAG, "reliableWriteDataCallback =" + ret);
        Log.e(TAG, "reliableWriteDataCallback:" + values[0]);
    }

    /**
     * Logs the written bytes as compact hex; nothing else happens after a write completes.
     */
    public void writeDataCallback(String btAddr, byte[] values) {
        Log.e(TAG, "writeDataCallback: " + byteArrayToString(values));
    }

    /**
     * Like toHexString, but with no separators, for example {0x0A, 0xFF} gives "0aff". A null
     * array gives "".
     */
    private String byteArrayToString(byte[] values) {
        String str = "";
        if (values == null) {
            return str;
        }
        for (int i = 0; i < values.length; i++) {
            String hexString = Integer.toHexString(values[i] & 0xFF);
            if (hexString.length() == 1) {
                hexString = '0' + hexString;
            }
            str += hexString;
        }
        return str;
    }
}
