package com.telvozo.access.interfaces;

import com.telvozo.access.entity.TelvozoGateInfo;

import java.util.List;

/**
 * Hears how an attempt of {@code BleUnlockManager} ended, on the main thread, once per attempt.
 */
public interface TelvozoBluetoothAccessListener {

    /**
     * @param unlock    {@code true}: {@code gateInfos} holds the gate that opened; {@code false}: no gate was opened
     *                  and {@code gateInfos} holds the named gates in range (possibly none)
     * @param gateInfos the gates
     */
    void onSuccess(boolean unlock, List<TelvozoGateInfo> gateInfos);

    /**
     * @param unlock    whether the attempt was to open a gate
     * @param errorCode 10001 Bluetooth is off; 10002 nothing in range; 10003 no answer in time;
     *                  10004 the gate refused the card; 10005 bad parameters; 10006 the connection was lost before
     *                  the answer; 10007 no Bluetooth LE on this Android; 10008 an attempt is already running
     */
    void onFailure(boolean unlock, String errorCode);
}
