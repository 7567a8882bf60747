/*
 * Holds the static state every test reads: the splash controller, the MainActivity and BleApi
 * built from intents the app started, and bookkeeping for permissions and printed log lines. start
 * resets that state and builds SplashActivity; host does one round of the host's work after idling
 * the main looper, and run repeats that round every 200 ms of app time after waiting for the app's
 * worker threads. unity reads what UnityPlayer.UnitySendMessage logged, so tests compare Unity
 * calls as strings. Tests call phoneInUse and make their Controllers before start.
 */
package com.quavidex.ccgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.quavidex.ccgame.activity.MainActivity;
import com.quavidex.ccgame.activity.SplashActivity;
import com.quavidex.ccgame.ble.argameapi.BleApi;
import com.quavidex.ccgame.device.Controller;
import com.quavidex.ccgame.device.WhiteListServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start. Robolectric plays Android and this class does the host's part: it starts the app from
 * its launcher entry, answers the permission dialogs as a user who allows (or, for a test, denies), starts the activities
 * and the service that the app asks for, comes back from screens opened for a result, and makes
 * the Unity engine's calls. Left out of the plain test run:
 * <pre>mvn -B test -Dtest=Launch -Dunity=Authority,ToSearchBluetoothDevices -Dcontroller=C0:11:22:33:44:01</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Kept so host can answer SplashActivity's permission requests on every round.
     */
    public static ActivityController<SplashActivity> splash;
    /**
     * Null until host sees the app start MainActivity; start clears it so each start builds a
     * fresh one.
     */
    public static MainActivity main;
    /**
     * Null until host sees the app start BleApi; start clears it too.
     */
    public static BleApi bleApi;
    /** Each activity that the app opened. */
    public static final List<Intent> opened = new ArrayList<>();
    /**
     * Set by start; decides how answerPermissions answers every request until the next start.
     */
    private static boolean allow;
    /**
     * Requests already answered, compared by the object the shadow returns, so one request is
     * never answered twice.
     */
    private static final List<Object> answered = new ArrayList<>();
    /**
     * Index of the next Unity log line host prints; start resets it to 0.
     */
    private static int printedUnity;

    @Test
    public void launch() throws Exception {
        // Bound first so the app's whitelist request has a listener.
        WhiteListServer server = new WhiteListServer(app().getString(R.string.white_list_url));
        phoneInUse();
        // A comma list of MACs; blank entries, including the empty default, are skipped, so no
        // property means no devices.
        for (String mac : System.getProperty("controller", "").split(",")) {
            if (!mac.trim().isEmpty()) {
                new Controller(mac.trim(), "Controller", true);
            }
        }
        start(true);
        // A comma list of MainActivity method names, each optionally followed by a colon and one
        // string argument; the split limit of 2 keeps further colons, so "A:b:c" calls A("b:c").
        for (String call : System.getProperty("unity", "").split(",")) {
            if (call.trim().isEmpty()) {
                continue;
            }
            String[] nameAndArgument = call.trim().split(":", 2);
            System.out.println("Unity calls " + call.trim());
            if (nameAndArgument.length == 2) {
                // Only public methods are found; an unknown name or wrong arity throws
                // NoSuchMethodException and fails the run.
                MainActivity.class.getMethod(nameAndArgument[0], String.class).invoke(main, nameAndArgument[1]);
            } else {
                MainActivity.class.getMethod(nameAndArgument[0]).invoke(main);
            }
            // Each call gets 31 seconds of app time before the next one.
            run(31);
        }
        server.stop();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Bluetooth and location on, as on a phone in use. */
    public static void phoneInUse() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Starts SplashActivity as the launcher does, and the host's part until MainActivity is up. */
    public static MainActivity start(boolean allowPermissions) {
        // Clears the previous start's instances and lists first, since all of them are static.
        main = null;
        bleApi = null;
        allow = allowPermissions;
        answered.clear();
        opened.clear();
        printedUnity = 0;
        // The intent SplashActivity gets from the launcher; setup takes the activity through
        // create to resumed.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), SplashActivity.class);
        splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // main stays null if the app did not start MainActivity in this first round.
        host();
        return main;
    }

    /** Runs the app for the given seconds of its time, doing the host's part as it goes. */
    public static void run(int seconds) {
        // Five steps of 200 ms per second, so run(3) is 15 steps.
        for (int i = 0; i < seconds * 5; i++) {
            // The app's worker threads (scan start, whitelist request) end before its clock moves on.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Default names of unnamed Java threads; each gets up to 5 seconds, and one still
                // alive after that is left running.
                if (thread.getName().matches("Thread-\\d+")) {
                    try {
                        thread.join(5000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // Runs main-looper tasks due within the next 200 ms and moves the Robolectric clock
            // on; the Controller's ticks and delays use this clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            host();
        }
    }

    /** The Unity messages sent so far, as "object.method(message)". */
    public static List<String> unity() {
        // Read afresh from ShadowLog on every call, so each list is a snapshot in logging order.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void host() {
        // Idles first so pending work has run and made its requests before they are answered.
        shadowOf(Looper.getMainLooper()).idle();
        answerPermissions(splash.get());
        if (main != null) {
            answerPermissions(main);
            ShadowActivity.IntentForResult forResult;
            // Every activity the app started for a result gets RESULT_OK with no data, as from a
            // user who accepts.
            while ((forResult = shadowOf(main).getNextStartedActivityForResult()) != null) {
                shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK, null);
            }
        }
        Intent intent;
        // Where this round's intents begin; inserting each at this index reverses their order
        // within the round, so A then B from the shadow end up as B, A after older entries.
        int first = opened.size();
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            // The newest comes first.
            opened.add(first, intent);
        }
        for (Intent started : new ArrayList<>(opened.subList(first, opened.size()))) {
            System.out.println("Activity opened: " + started);
            // Only the first MainActivity intent is built, with that same intent so its extras
            // reach the activity.
            if (main == null && started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName())) {
                main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
            }
        }
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (bleApi == null && intent.getComponent().getClassName().equals(BleApi.class.getName())) {
                // Built once from the app's own intent: create, then onStartCommand with flags 0
                // and start id 1.
                bleApi = Robolectric.buildService(BleApi.class, intent).create().startCommand(0, 1).get();
            }
        }
        List<String> messages = unity();
        // Prints only the lines not printed in earlier rounds.
        for (; printedUnity < messages.size(); printedUnity++) {
            System.out.println("Unity gets " + messages.get(printedUnity));
        }
    }

    private static void answerPermissions(Activity activity) {
        // The shadow keeps returning the latest request until a new one is made, hence the
        // answered check.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || answered.contains(request)) {
            return;
        }
        answered.add(request);
        // Starts as all zeros, which is PERMISSION_GRANTED; only a denial fills it.
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            // Granting at the application level also makes the app's later permission checks pass,
            // not only this callback.
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // Delivered straight to the activity, as the framework does once the dialog closes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
