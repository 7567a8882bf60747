/*
 * getCommunication reads both characteristics from the gatt that BleApi holds for the address, so
 * it only succeeds after service discovery. It also enables notify on the auth characteristic and
 * then saves the pair as a CommunicationChannelBean. isCommunicate joins that stored channel with
 * BleApi's adapter state and connect state. The communicateInit methods discard channels for one
 * address or for all, which forces getCommunication to run again before the device counts as
 * ready.
 */
package com.quavidex.ccgame.ble.argameapi;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.quavidex.ccgame.CCGameApplication;
import com.quavidex.ccgame.ble.bleapi.Communication;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one GATT channel per device, keyed by MAC address; all map access goes through the
 * synchronized helpers.
 */
public class CommunicationImp implements Communication<CommunicationChannelBean> {
    private static final String TAG = CommunicationImp.class.getSimpleName();
    /**
     * Written only through addCommunicationChannel, which rejects null keys and values, so a null
     * from get always means no channel for that address.
     */
    private Map<String, CommunicationChannelBean> communicationChannelMap = new HashMap<>(); //GATT通道的Map

    BleApi mBleApi;

    public CommunicationImp(BleApi bleApi) {
        mBleApi = bleApi;
    }

    /**
     * A null address or channel is logged and ignored, so this path never stores null entries.
     */
    private synchronized void addCommunicationChannel(String macAddr, CommunicationChannelBean communicationChannel) {

        if (macAddr == null || communicationChannel == null) {
            Log.e(TAG, "addCommunicationChannel addr == null || channel == null");
            return;
        }
        communicationChannelMap.put(macAddr, communicationChannel);

    }

    private synchronized void removeCommunicationChannel(String macAddr) {
        // The null address is logged but the remove still runs; HashMap accepts a null key, so
        // nothing is removed.
        if (macAddr == null) {
            Log.e(TAG, "removeCommunicationChannel addr == null");
        }
        communicationChannelMap.remove(macAddr);
    }

    @Override
    public synchronized CommunicationChannelBean getCommunicationChannel(String macAddr) {
        if (macAddr == null) {
            Log.e(TAG, "removeCommunicationChannel addr == null");
        }
        // An unknown address gives null, which isCommunicate treats as not ready.
        return communicationChannelMap.get(macAddr);
    }


    private synchronized void removeAllCommunicationChannel() {
        communicationChannelMap.clear();
    }


    /**
     * 建立GATT通道的一些初始化工作
     */

    @Override
    public void communicateInitAll() {
        // Drops every channel, so each device must pass getCommunication again before isCommunicate
        // reports true.
        removeAllCommunicationChannel();
    }

    @Override
    public void communicateInit(String macAddr) {
        // Forgets only this address's channel.
        removeCommunicationChannel(macAddr);
    }


    /**
     * 通过UUID获取GATT中的通道
     */

    @Override
    public boolean getCommunication(String macAddr) {
        boolean flag = false;

        // Both characteristics are looked up, and notification is enabled on the auth one only. A
        // channel is stored only when all three steps succeed.
        BluetoothGattCharacteristic authCharacteristic = mBleApi.getWriteCharacteristic(macAddr, ProtocolBtAudio.ARGAME_SERVICE, ProtocolBtAudio.AUTH_CHARACTERISTIC);
        BluetoothGattCharacteristic dataCharacteristic = mBleApi.getWriteCharacteristic(macAddr, ProtocolBtAudio.ARGAME_SERVICE, ProtocolBtAudio.DATA_CHARACTERISTIC);

        // This runs even when a lookup above failed; BleApi.setCharacteristicNotification repeats
        // the auth lookup and returns false then.
        boolean notifyKey = mBleApi.setCharacteristicNotification(macAddr, ProtocolBtAudio.ARGAME_SERVICE, ProtocolBtAudio.AUTH_CHARACTERISTIC);
        Log.e(TAG, "notifyKey: " + notifyKey);
        // All three must hold. For example, both characteristics may be found while the descriptor
        // write is refused, and the address is still marked as an error.
        if (authCharacteristic != null && dataCharacteristic != null && notifyKey) {
            CommunicationChannelBean communicationChannelBean = new CommunicationChannelBean(authCharacteristic, dataCharacteristic);
            addCommunicationChannel(macAddr, communicationChannelBean);

            flag = true;
        } else {
            // On any failure the address becomes an error device, which ConnectPresenter.addDevice
            // then hides from scan results.
            CCGameApplication.getInstance().setErrorDevice(macAddr);
        }
        return flag;
    }


    /**
     * 检测GATT通道是否建立完成
     */

    @Override
    public boolean isCommunicate(String macAddr) {
        // Besides a stored channel with both characteristics, this requires adapter state 0 and
        // connect state STATE_COMMUNICATE.
        if (mBleApi.getBleAdapterState() == 0 && mBleApi.getConnectState(macAddr) == BleApi.STATE_COMMUNICATE) {
            CommunicationChannelBean communicationChannelBean = getCommunicationChannel(macAddr);
            if (communicationChannelBean != null && communicationChannelBean.getAuthCharacteristic() != null && communicationChannelBean.getDataCharacteristic() != null) {
                return true;
            }
        }

        return false;
    }


}
