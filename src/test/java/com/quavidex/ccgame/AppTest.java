/*
 * Robolectric tests that drive the app through the Launch helpers. start(true) or start(false)
 * launches with storage permissions granted or not, and run(n) is called between steps before
 * asserting. unity() lists the call strings the tests check, such as
 * Start.AuthorityGetFailed(ble_fail). Each test starts its own launch and follows one flow through
 * MainActivity's public methods, checking opened intents, toasts, broadcasts and the Bluetooth
 * shadows.
 */
package com.quavidex.ccgame;

import static com.quavidex.ccgame.Launch.app;
import static com.quavidex.ccgame.Launch.run;
import static com.quavidex.ccgame.Launch.unity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentCallbacks;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import com.quavidex.ccgame.activity.MainActivity;
import com.quavidex.ccgame.ble.argameapi.BleManager;
import com.quavidex.ccgame.device.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The launch gate, the permission calls, ScanFile, AppQuit and the BleApi service. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Returns the last Intent in Launch.opened; if nothing was opened, it throws
     * IndexOutOfBoundsException and fails the test.
     */
    private static Intent lastOpened() {
        return Launch.opened.get(Launch.opened.size() - 1);
    }

    /**
     * Lists the actions of all broadcasts sent through the application so far, in order.
     */
    private static List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void grantedStoragePermissionsOpenMainActivity() {
        // With permissions granted, start returns the MainActivity and the splash is already
        // finishing.
        assertNotNull(Launch.start(true));
        assertTrue(Launch.splash.get().isFinishing());
    }

    @Test
    public void deniedStoragePermissionsOpenSettingsUntilGranted() {
        // With permissions denied there is no MainActivity; the app details settings page was the
        // last thing opened, and a toast asks to open permissions.
        assertNull(Launch.start(false));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", lastOpened().getAction());
        assertEquals("Open Permissions", ShadowToast.getTextOfLatestToast());

        // Once both storage permissions are granted, pausing and resuming the splash lets the gate
        // check again and open MainActivity.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        run(1);
        Launch.splash.pause().resume();
        run(1);
        assertNotNull(Launch.main);
    }

    @Test
    public void authorityTurnsBluetoothOnThenAnswersByLocation() {
        MainActivity main = Launch.start(true);
        // GPS is on, so only Bluetooth is missing; with the adapter off, Authority asks to enable
        // it and sends no answer yet.
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.Authority();
        run(1);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, lastOpened().getAction());
        assertTrue(unity().isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is switched on and the state-change broadcast is sent by hand; success is
        // expected only after this.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        run(1);
        assertTrue(unity().contains("Start.AuthorityGetSuccessfully(permission_succ)"));
    }

    @Test
    public void declinedBluetoothRequestAnswersBleFail() {
        MainActivity main = Launch.start(true);
        main.Authority();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Cancelling the enable request is the refusal path, and ble_fail must be the first
        // answer.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Start.AuthorityGetFailed(ble_fail)", unity().get(0));
    }

    @Test
    public void authorityFailsWithNoLocationProviderAndGpsAuthorityChecksAgain() {
        Launch.phoneInUse();
        MainActivity main = Launch.start(true);
        LocationManager location = app().getSystemService(LocationManager.class);
        // With both providers off, location is unavailable, so the first answer must be
        // location_fail.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        main.Authority();
        run(1);
        assertEquals("Start.AuthorityGetFailed(location_fail)", unity().get(0));

        // The user turns location on in the settings page and comes back.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        main.GpsAuthority();
        // peek leaves the request queued; only its action is checked.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).peekNextStartedActivityForResult().intent.getAction());
        run(1);
        // The last answer is checked, not the first, because location_fail is still at the front
        // of the list.
        assertEquals("Start.AuthorityGetSuccessfully(permission_succ)", unity().get(unity().size() - 1));
    }

    @Test
    public void openCameraAuthorityRequestsTheCamera() {
        MainActivity main = Launch.start(true);
        main.OpenCameraAuthority();
        // The request must be exactly one permission, the camera.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void scanFileAsksTheMediaScanner() {
        // ScanFile gets a plain path, and the last broadcast must carry it as a file: URI for the
        // media scanner.
        Launch.start(true).ScanFile("/sdcard/shot.png");
        Intent scan = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.parse("file:///sdcard/shot.png"), scan.getData());
    }

    @Test
    public void appQuitDisconnectsAndFinishes() {
        Launch.phoneInUse();
        // The controller is created before launch; after Authority and ToSearchBluetoothDevices
        // its gatt must be connected.
        Controller controller = new Controller("C0:11:22:33:44:01", "Controller", true);
        MainActivity main = Launch.start(true);
        main.Authority();
        main.ToSearchBluetoothDevices();
        run(3);
        assertTrue(shadowOf(controller.getGatt()).isConnected());

        main.AppQuit();
        assertFalse(shadowOf(controller.getGatt()).isConnected());
        assertTrue(main.isFinishing());
        // A key press after AppQuit must not produce a trigger message.
        controller.sendKey(1, true);
        run(1);
        assertFalse(unity().contains("Start.OnTriggerPressedDown(key_notify)"));
    }

    @Test
    public void configurationChangeReachesTheActivitysListeners() {
        MainActivity main = Launch.start(true);
        final List<Configuration> seen = new ArrayList<>();
        main.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration config) {
                seen.add(config);
            }

            @Override
            public void onLowMemory() {
            }
        });
        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // onConfigurationChanged is called directly, and the very same Configuration object must
        // reach callbacks registered on the activity.
        main.onConfigurationChanged(landscape);
        assertSame(landscape, seen.get(0));
    }

    @Test
    public void bleApiRunsInTheForeground() {
        Launch.start(true);
        // BleManager must hold the same service instance the launch started, running in the
        // foreground with notification id 1 on channel CCGame, and an update.service broadcast
        // must have been sent.
        assertSame(Launch.bleApi, BleManager.getInstance().getmBleApi());
        assertEquals(1, shadowOf(Launch.bleApi).getLastForegroundNotificationId());
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        assertEquals("CCGame", notifications.getNotificationChannel("CCGame").getName());
        assertTrue(startedActions().contains("update.service"));
    }
}
