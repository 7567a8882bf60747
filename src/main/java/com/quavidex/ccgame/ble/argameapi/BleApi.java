/*
 * Runs as a started, sticky service that never binds. onCreate sets the base class to skip
 * auto-reconnect and to broadcast connection status. On O and up it creates a channel and enters
 * the foreground; it then registers with BleManager, builds the two delegates and broadcasts
 * "update.service". Base-class callbacks are forwarded: channel setup and queries go to
 * mCommunication, and post-connect commands, incoming data and write results go to mProtocol.
 * Below O, onStart enters the foreground through ForegroundService instead.
 */
package com.quavidex.ccgame.ble.argameapi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.quavidex.ccgame.CCGameApplication;
import com.quavidex.ccgame.R;
import com.quavidex.ccgame.ble.bleapi.BlePublicApi;
import com.quavidex.ccgame.ble.bleapi.Communication;
import com.quavidex.ccgame.ble.callback.BleScanCallback;

import java.util.UUID;

/**
 * BLE service for the game device. It registers itself with BleManager, hands GATT channel setup
 * to CommunicationImp and hands data handling to ProtocolBtAudio.
 */
public class BleApi extends BlePublicApi {
    private static final String TAG = BleApi.class.getSimpleName();
    public static final String BLEAPI_BTLIGHT_VERSION = "V1.0.0";
    /**
     * Null until onCreate, so a forwarded call arriving earlier would throw a
     * NullPointerException.
     */
    Communication<CommunicationChannelBean> mCommunication;
    /**
     * Public because BleManager calls mProtocol directly.
     */
    public ProtocolBtAudio mProtocol;
    private static final boolean NEED_AUTO_RECONNECT = false;
    private static final boolean NEED_CONNECT_STATUS_BROADCAST = true;
    String channelID;
    private String channelName;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // ForegroundService posts notification id 423 on this service. Started as a service
        // itself, it does the same on itself and stops at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ForegroundService.startForeground(this);

            startService(new Intent(this, ForegroundService.class));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        super.setNeedAutoReConnect(NEED_AUTO_RECONNECT);
        super.setNeedConnectStatusBroadcast(NEED_CONNECT_STATUS_BROADCAST);
        Log.e(TAG, "oncreat");
        // The channel id and the channel name are the same app_name string.
        channelID = CCGameApplication.getInstance().getResources().getString(R.string.app_name);
        channelName = CCGameApplication.getInstance().getResources().getString(R.string.app_name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel( //8.0才有
                    channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            manager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(getApplicationContext(), channelID).build();
            // Id 1, with a notification that carries only its channel.
            startForeground(1, notification);
        }

        BleManager.getInstance().setBleApiBtAudio(this);
        mCommunication = new CommunicationImp(this);
        mProtocol = new ProtocolBtAudio(this);
        // "update.service" is sent only after mCommunication and mProtocol exist, so receivers
        // acting on it find both delegates ready.
        Intent intent=new Intent("update.service");
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        // After this, every BleManager action becomes a no-op.
        BleManager.getInstance().setBleApiBtAudio(null);
    }

    @Override
    public void communicateInit(String addr) {
        mCommunication.communicateInit(addr);
    }

    @Override
    public void communicateInitAll() {
        mCommunication.communicateInitAll();
    }

    @Override
    public boolean getCommunication(String macAddr) {
        return mCommunication.getCommunication(macAddr);
    }

    @Override
    public boolean isCommunicate(String macAddr) {
        return mCommunication.isCommunicate(macAddr);
    }

    @Override
    public void sendCmdAfterConnected(String macAddr) {
        mProtocol.sendCmdAfterConnected(macAddr);
    }

    @Override
    public void parseData(String macAddr, byte[] data) {
        mProtocol.parseData(macAddr, data);
    }

    @Override
    public void reliableWriteDataCallback(String macAddr, byte[] data, int status) {
        mProtocol.reliableWriteDataCallback(macAddr, data, status);
    }

    @Override
    public void writeDataCallback(String macAddr, byte[] data) {
        mProtocol.writeDataCallback(macAddr, data);
    }

    public int startScanFilterByService(BleScanCallback bleScanCallback) {
        // Limits scan results to devices advertising ARGAME_SERVICE, and returns the base class's
        // result code.
        return super.startScanFilterByService(bleScanCallback, new UUID[]{ProtocolBtAudio.ARGAME_SERVICE});
    }


}
