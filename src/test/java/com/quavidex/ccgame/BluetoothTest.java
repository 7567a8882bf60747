/*
 * Checks the app's scan, connect and reconnect behaviour, the mapping of controller key frames to
 * Unity messages, and UpdateKey, all through Launch with Controller objects playing the devices.
 * Controllers are made before searchWith so they advertise to the app's scan. Counts are taken
 * over the whole Unity log since start, so later assertions in a test are cumulative.
 * Robolectric's shadows tell which GATT connections the app opened and whether a scan is still
 * registered.
 */
package com.quavidex.ccgame;

import static com.quavidex.ccgame.Launch.run;
import static com.quavidex.ccgame.Launch.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.quavidex.ccgame.activity.MainActivity;
import com.quavidex.ccgame.ble.argameapi.ProtocolBtAudio;
import com.quavidex.ccgame.device.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Search, connect, the connection status rules, the controller's keys and UpdateKey. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private static final String CONNECTED = "Start.BluetoothConnectSuccessfully(ble_connect_succ)";
    private static final String DISCONNECTED = "Start.BluetoothDisconnect(ble_disconnect)";

    /**
     * Turns Bluetooth and location on, starts with permissions granted and makes the two Unity
     * calls that start a search; it does not advance time, so callers run the clock themselves.
     */
    private MainActivity searchWith() {
        Launch.phoneInUse();
        MainActivity main = Launch.start(true);
        main.Authority();
        main.ToSearchBluetoothDevices();
        return main;
    }

    /** A controller in range that the search has connected to. */
    private Controller connectedController() {
        Controller controller = new Controller("C0:11:22:33:44:01", "Controller", true);
        searchWith();
        run(3);
        return controller;
    }

    /**
     * Counts exact matches over the whole log, so each value asserted includes messages from
     * earlier steps of the same test.
     */
    private static int count(String message) {
        return Collections.frequency(unity(), message);
    }

    /**
     * The number of GATT connections the app opened to this device; each connect or reconnect
     * attempt adds one.
     */
    private static int connectsTo(Controller controller) {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(controller.mac)).getBluetoothGatts().size();
    }

    @Test
    public void searchConnectsToTheFirstControllerFound() {
        Controller first = new Controller("C0:11:22:33:44:01", "Controller", true);
        Controller second = new Controller("C0:11:22:33:44:02", "Controller", true);
        searchWith();
        run(3);
        assertEquals(1, count(CONNECTED));
        assertTrue(shadowOf(first.getGatt()).isConnected());
        // The second controller was never connected, and the empty scan callbacks show the app
        // stopped scanning once connected.
        assertNull(second.getGatt());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // A second search drops the device, finds it again and reports the connect once.
        Launch.main.ToSearchBluetoothDevices();
        run(3);
        // 2 because the count is cumulative: one from the first search and one from the second.
        assertEquals(2, count(CONNECTED));
    }

    @Test
    public void searchFailsAfterThirtySecondsWithNoController() {
        searchWith();
        // Nothing at 29 seconds; two more seconds pass 30, after which exactly one search failure
        // is expected.
        run(29);
        assertTrue(unity().stream().noneMatch(m -> m.contains("BluetoothSearchFailed")));
        run(2);
        assertEquals(1, count("Start.BluetoothSearchFailed(ble_search_fail)"));
    }

    @Test
    public void dropBeforeTheFirstConnectFails() {
        Controller controller = new Controller("C0:11:22:33:44:01", "Controller", true);
        searchWith();
        // The drop comes after one second; the test expects a connect failure and no connect
        // message.
        run(1);
        controller.drop();
        run(3);
        assertEquals(1, count("Start.BluetoothConnectFailed(ble_connect_fail)"));
        assertEquals(0, count(CONNECTED));
    }

    @Test
    public void dropsAfterConnectReconnectUpToFiveTimesThenRescan() {
        Controller controller = connectedController();
        controller.drop();
        // While still in range the app reconnects after one drop: one disconnect and a second
        // connect message.
        run(2);
        assertEquals(1, count(DISCONNECTED));
        assertEquals(2, count(CONNECTED));

        // Out of range, each reconnect fails in turn; the sixth drop in a row starts a new scan.
        controller.inRange = false;
        controller.drop();
        run(7);
        // Seven disconnects: the first drop, the out-of-range drop and five failed reconnects,
        // each ended by the Controller 100 ms after the attempt. Seven GATTs: the first connect,
        // the reconnect after the first drop and those five attempts.
        assertEquals(7, count(DISCONNECTED));
        assertEquals(7, connectsTo(controller));
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        controller.inRange = true;
        // Back in range, the running scan finds the device again and the third connect message
        // follows.
        run(3);
        assertEquals(3, count(CONNECTED));
    }

    @Test
    public void deviceFailingGattSetupIsNeitherReconnectedNorListed() {
        Controller faulty = new Controller("C0:11:22:33:44:01", "Controller", false);
        Controller good = new Controller("C0:11:22:33:44:02", "Controller", true);
        searchWith();
        run(8);
        // The faulty device, whose service lacks the data characteristic, is expected in the error
        // list and connected only once, while the good one ends connected with a single connect
        // message.
        assertEquals(Collections.singletonList(faulty.mac), CCGameApplication.getInstance().getErrorDevice());
        assertEquals(1, connectsTo(faulty));
        assertTrue(shadowOf(good.getGatt()).isConnected());
        assertEquals(1, count(CONNECTED));
    }

    @Test
    public void eachKeyFrameBecomesItsUnityMessage() {
        Controller controller = connectedController();
        // Messages before this index come from the connect, so only the key messages are compared.
        int before = unity().size();
        for (int key = 1; key <= 11; key++) {
            // send calls the app's GATT callback at once, so frames reach the app in this order;
            // run(1) lets any posted work finish.
            controller.sendKey(key, true);
            controller.sendKey(key, false);
        }
        // Key 12 has no named message; the test expects its raw frame in lower-case hex joined by
        // dashes.
        controller.sendKey(12, true);
        run(1);
        List<String> expected = new ArrayList<>();
        // Name and message pairs for keys 1 to 11 in order, each giving a Down then an Up message;
        // keys 3 and 11 both map to OnChangeView.
        for (String key : Arrays.asList("OnTriggerPressed:key_notify", "OnChangeBullet:key_change_bullet",
                "OnChangeView:key_change_view", "OnUp:key_on_up", "OnDown:key_on_down", "OnLeft:key_on_left",
                "OnRight:key_on_right", "OnJump:key_on_jump", "OnSquat:key_on_squat",
                "OnChangeWeapon:key_change_weapon", "OnChangeView:key_change_view")) {
            String[] nameAndMessage = key.split(":");
            expected.add("Start." + nameAndMessage[0] + "Down(" + nameAndMessage[1] + ")");
            expected.add("Start." + nameAndMessage[0] + "Up(" + nameAndMessage[1] + ")");
        }
        // The checksum worked out: FE+06+01+0C+01 = 254+6+1+12+1 = 274, 274 mod 256 = 18, and
        // 256-18 = 238 = 0xEE.
        expected.add("Start.OnKeyValue(fe-06-01-0c-01-ee)");
        assertEquals(expected, unity().subList(before, unity().size()));
    }

    @Test
    public void updateKeyGoesToTheProtocolForTheCurrentDevice() {
        Controller controller = connectedController();
        MainActivity main = Launch.main;
        List<String> updated = new ArrayList<>();
        // bleApi is the service Launch built when the app started it; the subclass records each
        // address passed to updateKey and still calls the real method.
        Launch.bleApi.mProtocol = new ProtocolBtAudio(Launch.bleApi) {
            @Override
            public int updateKey(String btAddr) {
                updated.add(btAddr);
                return super.updateKey(btAddr);
            }
        };
        // No run follows: the test expects UpdateKey to reach updateKey synchronously, with the
        // connected controller's MAC.
        main.UpdateKey();
        assertEquals(Collections.singletonList(controller.mac), updated);
    }
}
