/*
 * Supplies the foreground notification that BleApi uses below Android O. startForeground builds a
 * minimum-priority notification titled with app_name and puts the given service in the foreground
 * with id 423. Started as a service itself, it does this for itself in onCreate and stops
 * immediately. onDestroy then removes its notification.
 */
package com.quavidex.ccgame.ble.argameapi;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quavidex.ccgame.CCGameApplication;
import com.quavidex.ccgame.R;

public class ForegroundService extends Service {


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
        // The service ends as soon as it is created; it keeps nothing running.
        stopSelf();
    }

    public static void startForeground(Service context) {

            // The builder is created without a channel. Its callers here run only below O, where
            // channels are not used.
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentTitle(CCGameApplication.getInstance().getString(R.string.app_name))
                    .setContentText("")
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_MIN)
                    .setAutoCancel(true);

        Notification notification = builder.build();
            //启动前台服务
            context.startForeground(423, notification);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }
}
