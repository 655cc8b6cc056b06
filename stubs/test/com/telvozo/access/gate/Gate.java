/*
 * Stand-in for a gate (a device, not rebuilt), on Robolectric's Bluetooth shadows: it advertises to LE scans, answers
 * a discovery, accepts the GATT connection, joins the A5/A6/A7 request, checks the card against its own list and
 * answers a 28-byte frame (byte 27: 1 open, 0 refused) as hex text in C5/C6/C7 notifications.
 */
package com.telvozo.access.gate;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Gate implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final UUID GATE_SERVICE = UUID.fromString("039FA342-34C1-11E4-99E2-7845C4A6DF7D");
    static final UUID GATE_CHARACTERISTIC = UUID.fromString("039FA343-34C1-11E4-99E3-7845C4A6DF7D");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final UUID advertisedService;
    private final int rssi;
    private final long[] allowedCards;
    private final Handler air = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private int requestLength;
    private int requestIndex;

    public Gate(BluetoothAdapter adapter, String mac, String name, UUID advertisedService, int rssi,
            long... allowedCards) {
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        this.advertisedService = advertisedService;
        this.rssi = rssi;
        this.allowedCards = allowedCards;
    }

    /** Flags, then the complete list of 128-bit services, to each LE scan running. */
    public void advertise(BluetoothAdapter adapter) {
        ByteBuffer record = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        record.putLong(advertisedService.getLeastSignificantBits());
        record.putLong(advertisedService.getMostSignificantBits());
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, rssi, record.array());
        }
    }

    /** Answers a classic discovery that is running. */
    public void answerDiscovery(Context context, BluetoothAdapter adapter) {
        if (adapter.isDiscovering()) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(GATE_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(GATE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt link = shadowOf(gatt);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(characteristic);
        link.setGattCallback(new Radio(link.getGattCallback()));
        air.post(() -> link.notifyConnection(device.getAddress()));
    }

    private void receive(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] fragment,
            BluetoothGattCallback phone) {
        int type = fragment[0] & 0xff;
        if (type == 0xA5) {
            request.reset();
            requestIndex = fragment[2];
            requestLength = fragment[3] & 0xff;
        } else if (type != 0xA6 && type != 0xA7) {
            return;
        }
        int start = type == 0xA5 ? 4 : 2;
        request.write(fragment, start, (fragment[1] & 0xff) - (start - 2));
        if (request.size() < requestLength) {
            return;
        }
        String card = new String(request.toByteArray(), 0, requestLength, StandardCharsets.US_ASCII);
        byte[] frame = Arrays.copyOf(request.toByteArray(), 28);
        frame[27] = (byte) (Arrays.stream(allowedCards).anyMatch(c -> c == Long.parseLong(card)) ? 1 : 0);
        StringBuilder hex = new StringBuilder();
        for (byte b : frame) {
            hex.append(String.format("%02x", b));
        }
        byte[] answer = hex.toString().getBytes(StandardCharsets.US_ASCII);
        // C5 (index, total length, 16 bytes), C6 (18 bytes) ..., C7 (the rest)
        List<byte[]> notifications = new ArrayList<>();
        notifications.add(ByteBuffer.allocate(20).put(new byte[]{(byte) 0xC5, 18, (byte) requestIndex,
                (byte) answer.length}).put(answer, 0, 16).array());
        int offset = 16;
        for (; answer.length - offset > 18; offset += 18) {
            notifications.add(ByteBuffer.allocate(20).put(new byte[]{(byte) 0xC6, 18}).put(answer, offset, 18).array());
        }
        int rest = answer.length - offset;
        notifications.add(ByteBuffer.allocate(rest + 2).put(new byte[]{(byte) 0xC7, (byte) rest})
                .put(answer, offset, rest).array());
        for (byte[] notification : notifications) {
            air.post(() -> {
                characteristic.setValue(notification);
                phone.onCharacteristicChanged(gatt, characteristic, notification);
            });
        }
    }

    /** The gate's end of the link: sees each write, hands every event on to the phone. */
    private final class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;

        Radio(BluetoothGattCallback phone) {
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            phone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status) {
            receive(gatt, characteristic, characteristic.getValue().clone(), phone);
            phone.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
