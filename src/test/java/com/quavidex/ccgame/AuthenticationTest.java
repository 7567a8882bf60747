/*
 * Drives the app's authentication step through Launch: each test makes a Controller, starts the
 * app and lets the search connect, then triggers authentication by a Unity call, a broadcast or a
 * frame from the device, and checks the Unity messages whose text contains "Authentication". The
 * whitelist outcome depends on whether a WhiteListServer is listening and whether Robolectric
 * reports an active network. The server field is shared with the @After method, so the port is
 * released after each test.
 */
package com.quavidex.ccgame;

import static com.quavidex.ccgame.Launch.app;
import static com.quavidex.ccgame.Launch.run;
import static com.quavidex.ccgame.Launch.unity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.quavidex.ccgame.activity.MainActivity;
import com.quavidex.ccgame.ble.argameapi.BleManager;
import com.quavidex.ccgame.device.Controller;
import com.quavidex.ccgame.device.WhiteListServer;
import com.quavidex.ccgame.utils.BleAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** ToBluetoothAuthentication: the whitelist check, and behind it the MAC request and the challenge. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    /**
     * Expected both when the server refuses and when it cannot be reached; only the
     * missing-network case has its own text.
     */
    private static final String FAILED = "Start.BluetoothAuthenticationFailed(ble_Authentication_fail)";
    private WhiteListServer server;
    private Controller controller;
    private MainActivity main;

    /**
     * The Controller is made before start so its ticks advertise to the app's scan, and Bluetooth
     * and location are on before the app asks for them; run(3) gives the search time to connect.
     */
    private void connect() {
        controller = new Controller("C0:11:22:33:44:01", "Controller", true);
        Launch.phoneInUse();
        main = Launch.start(true);
        main.Authority();
        main.ToSearchBluetoothDevices();
        run(3);
    }

    /**
     * Filters the whole Unity log since start, repeats included, so the singleton-list assertions
     * show that a message came exactly once.
     */
    private static List<String> authenticationMessages() {
        List<String> messages = new ArrayList<>();
        for (String message : unity()) {
            if (message.contains("Authentication")) {
                messages.add(message);
            }
        }
        return messages;
    }

    @After
    public void stopServer() {
        // Tests that never made a server leave it null; stopping frees the port from
        // white_list_url, which the next test's server binds again.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void theServerRefusesTheDeviceOnce() throws Exception {
        // Bound before connect so the app's request finds a listener; it answers validate false to
        // any device.
        server = new WhiteListServer(app().getString(R.string.white_list_url));
        connect();
        main.ToBluetoothAuthentication();
        // 31 seconds of app time is 155 steps of 200 ms, each waiting for the app's worker
        // threads, so the whitelist request has ended before the assertions.
        run(31);
        assertEquals(Collections.singletonList(FAILED), authenticationMessages());
        // lastRequest is the parsed JSON body of the latest request; the test expects the
        // connected controller's MAC text and a type of 1.
        assertEquals(controller.mac, server.lastRequest.getString("mac"));
        assertEquals(1, server.lastRequest.getInt("type"));
        // A refused device is expected in the application's error-device list.
        assertTrue(CCGameApplication.getInstance().getErrorDevice().contains(controller.mac));
    }

    @Test
    public void noNetworkIsANetworkFailure() {
        connect();
        // With no active network info, the test expects the network-specific failure instead of
        // FAILED.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        main.ToBluetoothAuthentication();
        run(31);
        assertEquals(Collections.singletonList("Start.BluetoothAuthenticationFailed(ble_Authentication_network_fail)"), authenticationMessages());
    }

    @Test
    public void aStoppedServerFails() {
        // No WhiteListServer is made, so nothing listens at the whitelist address; with the
        // network on, the expected outcome is the plain failure.
        connect();
        main.ToBluetoothAuthentication();
        run(31);
        assertEquals(Collections.singletonList(FAILED), authenticationMessages());
    }

    @Test
    public void behindTheCheckTheDeviceGivesItsMacAndGetsTheChallenge() {
        connect();
        // Called on the singleton, not through MainActivity; run(2) lets the Controller's 200 ms
        // tick answer a MAC request with its MAC frame.
        BleManager.getInstance().getMac(controller.mac);
        run(2);
        // The six bytes parsed from "C0:11:22:33:44:01", in order.
        assertArrayEquals(new byte[]{(byte) 0xC0, 0x11, 0x22, 0x33, 0x44, 0x01}, CCGameApplication.getInstance().getMac());
        byte[] challenge = shadowOf(controller.getGatt()).getLatestWrittenBytes();
        assertEquals(5, challenge.length);
        assertEquals((byte) 0xFF, challenge[0]);
        assertEquals((byte) CCGameApplication.getInstance().getRandom(), challenge[3]);
        // All five bytes must sum to 0 mod 256, the rule Controller.withChecksum produces.
        int sum = 0;
        for (byte value : challenge) {
            sum += value & 0xFF;
        }
        assertEquals(0, sum % 256);

        // A 20-byte answer with a valid checksum and an otherwise near-empty payload; the test
        // expects the plain failure.
        byte[] answer = new byte[20];
        answer[0] = (byte) 0xFF;
        answer[1] = 0x14;
        answer[2] = 0x02;
        controller.send(Controller.withChecksum(answer));
        run(1);
        assertEquals(Collections.singletonList(FAILED), authenticationMessages());
    }

    @Test
    public void successAnswersOnceAndLaterCallsStaySilent() {
        connect();
        // The broadcast sets the outcome before ToBluetoothAuthentication; run(1) lets it be
        // delivered on the main looper.
        main.sendBroadcast(new Intent("auth.success"));
        run(1);
        // Neither this call nor the auth.fail broadcast may add a message: after 31 seconds the
        // single success stays the only authentication message.
        main.ToBluetoothAuthentication();
        main.sendBroadcast(new Intent("auth.fail"));
        run(31);
        assertEquals(Collections.singletonList("Start.BluetoothAuthenticationSuccessfully(ble_Authentication_ succ)"), authenticationMessages());
    }

    @Test
    public void bleAuthRefusesABadChecksumOrPayload() {
        // BleAuth is called directly, with the application's MAC and random value set by hand, so
        // no connection is needed.
        CCGameApplication.getInstance().setMac(new byte[]{(byte) 0xC0, 0x11, 0x22, 0x33, 0x44, 0x01});
        CCGameApplication.getInstance().setRandom(7);
        byte[] answer = new byte[20];
        answer[0] = (byte) 0xFF;
        answer[2] = 0x02;
        answer[3] = 0x5A;
        // withChecksum fills answer[19], so this frame passes the checksum and the expected
        // refusal must come from its payload.
        assertFalse(BleAuth.getAuth(Controller.withChecksum(answer)));
        // withChecksum changed answer in place, so this raises the checksum byte by one and the
        // bytes now sum to 1 mod 256.
        answer[19]++;
        assertFalse(BleAuth.getAuth(answer));
    }
}
