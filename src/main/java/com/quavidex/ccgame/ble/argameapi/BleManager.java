/*
 * Process-wide holder for the running BleApi, so UI code can reach the service without binding.
 * The instance is created on the first getInstance call. Each action first checks whether a
 * service is registered and does nothing when none is.
 */
package com.quavidex.ccgame.ble.argameapi;

public class BleManager {
    private static BleManager mInstance;
    /**
     * Set by BleApi.onCreate and cleared by BleApi.onDestroy.
     */
    private BleApi mBleApi;

    public static BleManager getInstance() {
        if (mInstance == null) {
            mInstance = new BleManager();
        }
        return mInstance;
    }

    public BleApi getmBleApi() {
        return mBleApi;
    }

    public void setBleApiBtAudio(BleApi bleApi) {
        this.mBleApi = bleApi;
    }


    public void disConnect(String addr) {
        if (mBleApi != null) {
            mBleApi.disconnect(addr);
        }
    }

    public void setData(String mac) {
        if (mBleApi != null) {
            // Only mBleApi is null-checked; mProtocol is assumed to be set already.
            mBleApi.mProtocol.setData(mac);
        }
    }

    public void getMac(String mac) {
        if (mBleApi != null) {
            mBleApi.mProtocol.getMac(mac);
        }
    }

    public void getAuth(String mac) {
        if (mBleApi != null) {
            mBleApi.mProtocol.getAuth(mac);
        }
    }

    public void updateKey(String mac) {
        if (mBleApi != null) {
            mBleApi.mProtocol.updateKey(mac);
        }
    }

}
