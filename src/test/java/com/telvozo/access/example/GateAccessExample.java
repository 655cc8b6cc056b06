/*
 * Shows the calls a host app makes, run under Robolectric with two simulated gates in place of
 * hardware: a search over three names, then two direct unlocks of one gate by its MAC, with each
 * result printed by the listener. Advancing the main looper is what lets the posted gate answers
 * and timers run.
 */
package com.telvozo.access.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import com.telvozo.access.btsmart.BtSmartService;
import com.telvozo.access.entity.TelvozoGateInfo;
import com.telvozo.access.gate.Gate;
import com.telvozo.access.interfaces.TelvozoBluetoothAccessListener;
import com.telvozo.access.utils.BleUnlockManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The host's part, then a caller searches, opens a gate and is refused with another card. */
@RunWith(RobolectricTestRunner.class)
public class GateAccessExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // bindService for BtSmartService is answered with the binder of a service that Robolectric
        // created, so the manager can reach it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BtSmartService.class),
                Robolectric.setupService(BtSmartService.class).onBind(null));
        Gate east = new Gate(adapter, "00:11:22:33:44:01", "East", Gate.GATE_SERVICE, -60, 6123456L);
        Gate west = new Gate(adapter, "00:11:22:33:44:02", "West", Gate.GATE_SERVICE, -80, 6123456L);
        BleUnlockManager manager = BleUnlockManager.getInstance(app);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs whatever is already queued on the main looper before the first call.
        main.idle();

        TelvozoBluetoothAccessListener listener = new TelvozoBluetoothAccessListener() {
            @Override
            public void onSuccess(boolean unlock, List<TelvozoGateInfo> gateInfos) {
                for (TelvozoGateInfo gate : gateInfos) {
                    System.out.println((unlock ? "opened: " : "in range: ") + gate.getName() + " "
                            + gate.getMacAddress());
                }
            }

            @Override
            public void onFailure(boolean unlock, String errorCode) {
                System.out.println((unlock ? "not opened: " : "search failed: ") + errorCode);
            }
        };
        // Search only (false): North has no gate, and the two advertisements reach the scan this
        // call started; the 500 ms idle lets the result come out.
        manager.unlockByDevices("123456", Arrays.asList("East", "West", "North"), false, 5, listener);
        east.advertise(adapter);
        west.advertise(adapter);
        main.idleFor(Duration.ofMillis(500));

        TelvozoGateInfo gate = new TelvozoGateInfo();
        gate.setName("East");
        gate.setMacAddress("00:11:22:33:44:01");
        // Goes straight to the gate by its MAC, with no search.
        manager.unlockByGate("123456", gate, 5, listener);
        main.idle();
        // A card the gate does not allow; the tests show this fails with 10004.
        manager.unlockByGate("654321", gate, 5, listener);
        main.idle();
        manager.close();
    }
}
