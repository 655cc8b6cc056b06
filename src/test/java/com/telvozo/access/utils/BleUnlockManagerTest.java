/*
 * Drives BleUnlockManager against simulated Gate devices on Robolectric's Bluetooth shadows, with
 * a real BtSmartService bound in. Each test starts with Bluetooth on, calls the manager, advances
 * the main looper so that posted gate answers and timers run, and then compares the listener's
 * events, recorded as short strings in heard, with the expected order. Gates built with gate()
 * advertise the gate service and allow only card 6123456.
 */
package com.telvozo.access.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.telvozo.access.btsmart.BtSmartService;
import com.telvozo.access.entity.TelvozoGateInfo;
import com.telvozo.access.gate.Gate;
import com.telvozo.access.interfaces.TelvozoBluetoothAccessListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleUnlockManagerTest {
    private static final String MAC_1 = "00:11:22:33:44:01";
    private static final String MAC_2 = "00:11:22:33:44:02";
    private static final List<String> NAMES = Arrays.asList("Gate-1", "Gate-2");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One string per listener event: opened or found plus the MAC addresses, or unlock or search
     * plus the error code.
     */
    private final List<String> heard = new ArrayList<>();
    private final TelvozoBluetoothAccessListener listener = new TelvozoBluetoothAccessListener() {
        @Override
        public void onSuccess(boolean unlock, List<TelvozoGateInfo> gateInfos) {
            StringBuilder event = new StringBuilder(unlock ? "opened" : "found");
            for (TelvozoGateInfo gateInfo : gateInfos) {
                event.append(' ').append(gateInfo.getMacAddress());
            }
            heard.add(event.toString());
        }

        @Override
        public void onFailure(boolean unlock, String errorCode) {
            heard.add((unlock ? "unlock " : "search ") + errorCode);
        }
    };
    private BluetoothAdapter adapter;
    private BleUnlockManager manager;

    @Before
    public void startHost() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BtSmartService service = Robolectric.setupService(BtSmartService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BtSmartService.class), service.onBind(null));
        manager = BleUnlockManager.getInstance(app);
        idle(0);
    }

    @After
    public void close() {
        // Closing here lets the next test's getInstance build a fresh manager, as the last test
        // checks.
        manager.close();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static TelvozoGateInfo gateInfo(String mac) {
        TelvozoGateInfo gateInfo = new TelvozoGateInfo();
        gateInfo.setMacAddress(mac);
        return gateInfo;
    }

    private static BluetoothGatt lastGatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /**
     * Building the gate hooks it into that device's connections, so an attempt on its MAC is
     * answered even without advertising.
     */
    private Gate gate(String mac, String name, int rssi) {
        return new Gate(adapter, mac, name, Gate.GATE_SERVICE, rssi, 6123456L);
    }

    @Test
    public void unlockByGateOpensForAnAllowedCardAndIsRefusedForAnother() {
        gate(MAC_1, "Gate-1", -60);
        manager.unlockByGate("123456", gateInfo(MAC_1), 5, listener);
        // idle(0) runs the gate's posted notifications without moving the clock; 123456 opens,
        // while 654321 gets 10004.
        idle(0);
        manager.unlockByGate("654321", gateInfo(MAC_1), 5, listener);
        idle(0);
        assertEquals(Arrays.asList("opened " + MAC_1, "unlock 10004"), heard);
    }

    @Test
    public void unlockByDevicesOpensOnlyWhenExactlyOneNamedGateIsInRange() {
        Gate gate1 = gate(MAC_1, "Gate-1", -60);
        Gate gate2 = gate(MAC_2, "Gate-2", -70);
        manager.unlockByDevices("123456", NAMES, true, 5, listener);
        gate1.advertise(adapter);
        idle(500);
        // The first attempt heard only gate1, so it opened; this one hears both, so nothing opens
        // and both MACs come back as found.
        manager.unlockByDevices("123456", NAMES, true, 5, listener);
        gate1.advertise(adapter);
        gate2.advertise(adapter);
        idle(500);
        assertEquals(Arrays.asList("opened " + MAC_1,
                "found " + MAC_1 + " " + MAC_2), heard);
    }

    @Test
    public void searchKeepsNamedGatesAdvertisingTheServiceAboveTheRssiThresholdOnce() {
        Gate near = gate(MAC_1, "Gate-1", -60);
        Gate weak = gate(MAC_2, "Gate-2", -95);
        Gate other = new Gate(adapter, "00:11:22:33:44:03", "Gate-2", UUID.randomUUID(), -40);
        Gate unnamed = gate("00:11:22:33:44:04", "Lobby", -40);
        manager.unlockByDevices("123456", NAMES, false, 5, listener);
        // weak is dropped for its -95 RSSI, other for its unrelated service even though it is
        // named Gate-2, unnamed because Lobby is not in NAMES, and near's second advertisement
        // adds nothing.
        for (Gate gate : Arrays.asList(near, weak, other, unnamed, near)) {
            gate.advertise(adapter);
        }
        idle(500);
        assertEquals(Collections.singletonList("found " + MAC_1), heard);
    }

    @Test
    public void searchFallsBackToClassicDiscoveryAndFailsWhenNothingIsInRange() {
        Gate gate = gate(MAC_1, "Gate-1", -60);
        manager.unlockByDevices("123456", NAMES, false, 5, listener);
        idle(500);
        // After 500 ms with no advertisement the manager is running classic discovery, which the
        // gate answers with ACTION_FOUND.
        assertTrue(adapter.isDiscovering());
        gate.answerDiscovery(app, adapter);
        idle(2000);
        assertFalse(adapter.isDiscovering());
        manager.unlockByDevices("123456", NAMES, false, 5, listener);
        // No gate answers this time, so within 2500 ms the search fails with 10002.
        idle(2500);
        assertEquals(Arrays.asList("found " + MAC_1, "search 10002"), heard);
    }

    @Test
    public void badParametersBluetoothOffAndASecondAttemptAreRefused() {
        // In order: card 12a and an empty name list give 10005, Bluetooth off gives 10001, and an
        // unlock while a search is running gives 10008 before that search ends with 10002.
        manager.unlockByGate("12a", gateInfo(MAC_1), 5, listener);
        manager.unlockByDevices("123456", Collections.emptyList(), false, 5, listener);
        shadowOf(adapter).setEnabled(false);
        manager.unlockByGate("123456", gateInfo(MAC_1), 5, listener);
        shadowOf(adapter).setEnabled(true);
        manager.unlockByDevices("123456", NAMES, false, 5, listener);
        manager.unlockByGate("123456", gateInfo(MAC_1), 5, listener);
        idle(2500);
        assertEquals(Arrays.asList("unlock 10005", "search 10005", "unlock 10001",
                "unlock 10008", "search 10002"), heard);
    }

    @Test
    public void anAttemptWithoutAnAnswerEndsAndFreesTheManager() {
        // Timeout 1 with nothing in range: after 1000 ms the LE scan is stopped, no discovery runs
        // and 10003 is heard; the extra 3000 ms bring no second event.
        manager.unlockByDevices("123456", NAMES, true, 1, listener);
        idle(1000);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertFalse(adapter.isDiscovering());
        idle(3000);

        // No Gate is built for MAC_2, so the test drives the link by hand: it connects but never
        // answers, and after 1000 ms the attempt ends with 10003 and the link is no longer
        // connected.
        BluetoothDevice silent = adapter.getRemoteDevice(MAC_2);
        manager.unlockByGate("123456", gateInfo(MAC_2), 1, listener);
        ShadowBluetoothGatt link = shadowOf(lastGatt(silent));
        link.notifyConnection(MAC_2);
        idle(1000);
        assertFalse(link.isConnected());

        // A disconnect before any answer ends this attempt at once with 10006, well before its
        // timeout.
        manager.unlockByGate("123456", gateInfo(MAC_2), 5, listener);
        link = shadowOf(lastGatt(silent));
        link.notifyConnection(MAC_2);
        link.notifyDisconnection(MAC_2);
        idle(0);
        assertEquals(Arrays.asList("unlock 10003", "unlock 10003", "unlock 10006"), heard);
    }

    @Test
    public void aReplyWhoseLengthDoesNotAddUpIsReportedBackToTheGate() {
        Gate gate = gate(MAC_1, "Gate-1", -60);
        manager.unlockByGate("123456", gateInfo(MAC_1), 5, listener);
        // Runs just one queued task and leaves the rest for the idle below.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // A hand-built reply in three packets whose total-length byte says 10 while only 8 text
        // bytes follow.
        manager.handleReceivedPacket(new byte[]{(byte) 0xC5, 8, 7, 10, '0', '1', '0', '2'});
        manager.handleReceivedPacket(new byte[]{(byte) 0xC6, 2, '0', '3'});
        manager.handleReceivedPacket(new byte[]{(byte) 0xC7, 2, '0', '4'});
        // The manager writes back an A8 packet that carries the index 7 from the C5 packet.
        assertArrayEquals(new byte[]{(byte) 0xA8, 7, 8, 68},
                shadowOf(lastGatt(gate.device)).getLatestWrittenBytes());
        idle(0);
        // The bad reply does not end the attempt: the gate's real answer still opens it.
        assertEquals(Collections.singletonList("opened " + MAC_1), heard);
    }

    @Test
    public void closeUnregistersUnbindsAndLetsTheNextGetInstanceStartAfresh() {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        // The manager registered an ACTION_FOUND receiver; close removes it and unbinds the one
        // service connection.
        assertTrue(shadowOf(app).hasReceiverForIntent(found));
        manager.close();
        assertFalse(shadowOf(app).hasReceiverForIntent(found));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        BleUnlockManager fresh = BleUnlockManager.getInstance(app);
        assertNotSame(manager, fresh);
        manager = fresh;
        gate(MAC_1, "Gate-1", -60);
        fresh.unlockByGate("123456", gateInfo(MAC_1), 5, listener);
        idle(0);
        assertEquals(Collections.singletonList("opened " + MAC_1), heard);
    }
}
