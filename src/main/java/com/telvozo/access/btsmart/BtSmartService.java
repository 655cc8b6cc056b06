/*
 * Clients bind, get the instance through LocalBinder and call connect with their own callback. The
 * platform then reports to gattRelay, which updates the shared link, queue and busy flag before
 * relaying. Service discovery starts only after the caller has heard STATE_CONNECTED, and
 * writeCharacteristic can find its target only once discovery is done. Write completions stay here
 * to start the next queued write and are not relayed.
 */
package com.telvozo.access.btsmart;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * Holds the GATT connection to one device: connects, discovers its services and runs the characteristic writes one
 * at a time (Android drops a write issued while another is pending). The events go on to the caller's callback.
 */
public class BtSmartService extends Service {
    final String logTag = BtSmartService.class.getSimpleName();
    private final IBinder binder = new LocalBinder();
    private final Queue<Pair<BluetoothGattCharacteristic, byte[]>> writes = new ArrayDeque<>();
    private BluetoothGatt gatt = null;
    private BluetoothGattCallback callback = null;
    /**
     * True from the moment a write is handed to the stack until its onCharacteristicWrite arrives;
     * while it is set, new writes only queue.
     */
    private boolean writing = false;

    public class LocalBinder extends Binder {
        public BtSmartService getService() {
            return BtSmartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Closes any earlier link first and empties the queue, so writes meant for the old device
     * never reach the new one; autoConnect false asks for a direct connection.
     */
    public synchronized void connect(BluetoothDevice device, BluetoothGattCallback gattCallback) {
        if (gatt != null) {
            gatt.close();
        }
        writes.clear();
        writing = false;
        callback = gattCallback;
        gatt = device.connectGatt(this, false, gattRelay);
    }

    /**
     * Needs a discovered link: with no link, no such service or no such characteristic, the write
     * is only logged and dropped, and no callback hears of it; requestId serves only the log.
     */
    public synchronized void writeCharacteristic(int requestId, UUID service, UUID characteristic,
            byte[] value) {
        BluetoothGattService gattService = gatt == null ? null : gatt.getService(service);
        BluetoothGattCharacteristic target =
                gattService == null ? null : gattService.getCharacteristic(characteristic);
        if (target == null) {
            Log.w(logTag, "write " + requestId + ": no such characteristic");
            return;
        }
        writes.add(Pair.create(target, value));
        if (!writing) {
            nextWrite();
        }
    }

    public synchronized void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Sets each value just before its write, so queued writes to one characteristic keep their own
     * bytes; a write the stack refuses is dropped and the next one is tried.
     */
    private synchronized void nextWrite() {
        Pair<BluetoothGattCharacteristic, byte[]> write;
        while (gatt != null && (write = writes.poll()) != null) {
            write.first.setValue(write.second);
            writing = true;
            if (gatt.writeCharacteristic(write.first)) {
                return;
            }
            writing = false;
        }
    }

    private final BluetoothGattCallback gattRelay = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            Log.i(logTag, "onConnectionStateChange status=" + status + " newState=" + newState);
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (BtSmartService.this) {
                    // Clears state only if g is still the current link, so a late disconnect of a
                    // link that connect replaced leaves the new link's queue alone.
                    if (gatt == g) {
                        gatt = null;
                        writes.clear();
                        writing = false;
                    }
                }
                g.close();
            }
            callback.onConnectionStateChange(g, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            callback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            callback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic,
                int status) {
            // Frees the slot whatever the status, so a failed write still lets the next one go.
            synchronized (BtSmartService.this) {
                writing = false;
                nextWrite();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            callback.onCharacteristicChanged(g, characteristic);
        }
    };
}
