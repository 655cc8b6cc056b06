/*
 * Runs one Bluetooth LE gate-unlock attempt at a time from a process-wide singleton. unlockByGate
 * connects straight to a known address. unlockByDevices runs a short LE scan, falls back to
 * classic discovery when that finds nothing, matches found names against the requested list, then
 * either connects to the single match or reports what it found. Once connected and notifications
 * are on, the card number goes out as fragmented characteristic writes; notified fragments are
 * reassembled on the main looper, and byte 27 of the decoded response decides the result. The
 * opening and connecting flags, the current unlockInfo and the reassembly fields are shared across
 * the callbacks, and BleMessageHandler turns the first outcome of an attempt into a listener call.
 */
package com.telvozo.access.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.telvozo.access.btsmart.BtSmartService;
import com.telvozo.access.entity.BleScanInfo;
import com.telvozo.access.entity.DeviceInfo;
import com.telvozo.access.entity.TelvozoGateInfo;
import com.telvozo.access.entity.UnlockInfo;
import com.telvozo.access.interfaces.TelvozoBluetoothAccessListener;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleUnlockManager {
    /**
     * Single shared instance; close() sets it back to null so the next getInstance builds a fresh
     * one with a new service binding and receiver.
     */
    private static BleUnlockManager instance;
    final String logTag = BleUnlockManager.class.getSimpleName();
    /**
     * Service a device must advertise to pass the LE scan filter and must expose after connecting.
     */
    protected static final UUID serviceUuid = UUID.fromString(
            "039FA342-34C1-11E4-99E2-7845C4A6DF7D");

    /**
     * One characteristic carries both directions: request fragments and status reports are written
     * to it, and response fragments arrive as notifications from it.
     */
    protected static final UUID characteristicUuid = UUID.fromString(
            "039FA343-34C1-11E4-99E3-7845C4A6DF7D");
    /**
     * Listener of the latest unlock call; outcomes are delivered to whatever is stored here when
     * they arrive.
     */
    TelvozoBluetoothAccessListener listener;
    /**
     * Current attempt. Result and failure messages carry it as their object, and BleMessageHandler
     * drops any such message whose object is not this exact instance.
     */
    UnlockInfo unlockInfo;
    /**
     * Null until a bind completes in onServiceConnected; connectDevice does nothing while it is
     * null.
     */
    BtSmartService smartService = null;
    /**
     * Set by an unlock call once its parameters pass, and cleared by an early failure or when
     * BleMessageHandler ends the attempt; a second call while it is set fails with 10008.
     */
    boolean opening = false;
    /**
     * Sequence number written into each first request fragment and incremented after every
     * transmit; the byte cast wraps it every 256 sends.
     */
    int packetIndex = 1;
    /**
     * Copied from a response's first fragment and echoed back in the status report when the byte
     * count comes out wrong.
     */
    int packetFlag = 0;
    /**
     * Expected payload byte count of the current response, taken from byte 3 of its first fragment
     * and compared with receivedLength when the last fragment arrives.
     */
    int totalLength = 0;
    int receivedLength = 0;
    /**
     * Once any fragment of a response holds a non-printable byte, this stays true and the rest of
     * that response is stored as hex; a new first fragment resets it.
     */
    boolean hexMode = false;
    /**
     * Text of the response being reassembled, either printable ASCII or hex digits.
     */
    StringBuilder dataBuffer = new StringBuilder();
    /**
     * Static and created with no explicit looper, so it runs on the looper of the thread that
     * first loads this class; it times both the LE scan stop and the classic discovery window.
     */
    static Handler scanHandler = new Handler();
    /**
     * Addresses already listed in this search, shared by the LE callback and the discovery
     * receiver so a device found both ways appears once.
     */
    HashSet<String> scannedAddresses = new HashSet<>();
    BluetoothAdapter bluetoothAdapter = null;
    /**
     * LE scan length in milliseconds before the results are evaluated.
     */
    protected long scanDuration = 500;
    /**
     * Advertisements must be strictly stronger than this RSSI; a reading of exactly -90 is
     * dropped.
     */
    private final int rssiThreshold = -90;
    /**
     * Found devices; appended from the scan callback and the receiver, and read when the search
     * ends.
     */
    CopyOnWriteArrayList<BleScanInfo> scanResults = new CopyOnWriteArrayList<>();
    private BluetoothManager bluetoothManager = null;
    /**
     * True from the moment a connection is requested until the attempt ends; tells the disconnect
     * callback and the timeout that a link may be open or pending.
     */
    boolean connecting = false;
    /**
     * Delivers outcomes on the main thread, where handleMessage clears the attempt state.
     */
    Handler bleHandler = new BleMessageHandler(this, Looper.getMainLooper());
    /**
     * Moves notified packets onto the main looper so reassembly runs on the same thread as the
     * outcome handler.
     */
    final Handler resultHandler = new ResultHandler(this);
    Runnable timeoutTask = new UnlockTimeoutRunnable(this);
    private ServiceConnection serviceConnection = new BtSmartServiceConnection(this);
    private Context context;
    private Runnable scanStopTask = new ScanStopRunnable(this);
    private BluetoothAdapter.LeScanCallback leScanCallback = new BleLeScanCallback(this);
    private final GattConnectCallback connectCallback = new GattConnectCallback(this);
    private BroadcastReceiver discoveryReceiver = new DiscoveryReceiver(this);


    /**
     * Binding is asynchronous, so smartService stays null until onServiceConnected. The receiver
     * is registered for the whole life of the instance and removed only in close().
     */
    private BleUnlockManager(Context appContext) {
        this.context = appContext;
        context.bindService(new Intent(appContext, BtSmartService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        IntentFilter discoveryFilter = new IntentFilter();
        discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        discoveryFilter.addAction(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(discoveryReceiver, discoveryFilter);

    }

    /**
     * The context of the first call is kept; later calls return the same instance and ignore their
     * argument until close() clears it.
     */
    public static BleUnlockManager getInstance(Context appContext) {
        if (instance == null) {
            instance = new BleUnlockManager(appContext);
        }
        return instance;
    }

    /**
     * 解析广播包
     */
    private List<UUID> parseServiceUuids(byte[] advData) {
        // Walks the advertising data as length-type-value structures, where the length byte counts
        // the type byte plus the data. A zero length ends the walk, as does having fewer than
        // three bytes left. Example: bytes 03 03 34 12 give len 3 and type 0x03, then one 16-bit
        // value 0x34 + (0x12 << 8) = 0x1234, which becomes 00001234-0000-1000-8000-00805f9b34fb.
        List<UUID> uuids = new ArrayList<UUID>();
        int offset = 0;
        while (offset < (advData.length - 2)) {
            int len = advData[offset++];
            if (len == 0)
                break;

            int type = advData[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while (len > 1) {
                        int uuid16 = advData[offset++];
                        uuid16 += (advData[offset++] << 8);
                        len -= 2;
                        uuids.add(UUID
                                .fromString(String.format(
                                        "%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06:// Partial list of 128-bit UUIDs
                case 0x07:// Complete list of 128-bit UUIDs
                    // Each 128-bit entry is 16 little-endian bytes. When fewer than 16 remain, the
                    // wrap throws, the entry is logged and skipped, and the offset still advances.
                    while (len >= 16) {
                        try {
                            // wrap the advdata bytes and extract the uuid
                            ByteBuffer buffer = ByteBuffer.wrap(advData, offset++, 16).order(
                                    ByteOrder.LITTLE_ENDIAN);
                            // With little-endian order the first long is the low half of the UUID,
                            // so it is passed as the least significant argument below despite its
                            // name.
                            long mostSignificantBit = buffer.getLong();
                            long leastSignificantBit = buffer.getLong();
                            uuids.add(new UUID(leastSignificantBit, mostSignificantBit));
                        } catch (IndexOutOfBoundsException e) {
                            Log.e(logTag, e.toString());
                        }
                        // Together with the post-increment in the wrap call, this moves past all
                        // 16 bytes.
                        offset += 15;
                        len -= 16;
                    }
                    break;
                default:
                    // Skips the data of any other structure type; len - 1 because the type byte is
                    // already consumed.
                    offset += (len - 1);
                    break;
            }
        }
        for (UUID uuid : uuids) {
            Log.i(logTag, uuid.toString());
        }
        return uuids;
    }

    private void connectDevice(String macAddress) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address. With no service
        // bound yet nothing is sent here, and onServiceConnected repeats the call while connecting
        // is true.
        BluetoothDevice deviceToConnect = bluetoothAdapter.getRemoteDevice(macAddress);
        Log.i(logTag, "deviceToConnect!=null:" + (deviceToConnect != null));
        if (deviceToConnect != null && smartService != null) {
            smartService.connect(deviceToConnect, connectCallback);
        }
    }


    /**
     * Starting clears the previous search and schedules ScanStopRunnable after scanDuration;
     * stopping cancels that schedule. With no adapter, only the adapter is fetched again and no
     * scan starts, leaving the attempt to its timeout.
     */
    private void scanLeDevice(boolean enable) {
        if (bluetoothAdapter != null) {
            Log.i(logTag, "scanLeDevice " + enable);
            if (enable) {
                scannedAddresses.clear();
                scanResults.clear();
                scanHandler.removeCallbacks(scanStopTask);
                scanHandler.postDelayed(scanStopTask, scanDuration);
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                scanHandler.removeCallbacks(scanStopTask);
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        } else {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * Splits the request into writes of at most 20 bytes. Example with 40 bytes: a 20-byte first
     * write holding 16 data bytes leaves 24, one 20-byte middle write holding 18 leaves 6, and a
     * final 8-byte write carries those 6.
     */
    void transmitBlePacket(byte[] data) {
        Log.i(logTag, "transmitBlePacket");
        if (data == null || data.length == 0) {
            Log.w(logTag, "Invalid parameter!");
            return;
        }
        int length = data.length;
        ByteBuffer source = ByteBuffer.wrap(data);
        if (length <= 0) {
            Log.w(logTag, "Invalid packet!");
            return;
        }
        if (length > 16) {
            // First fragment: 0xA5, 18, packet index, total length, then 16 data bytes
            ByteBuffer first = ByteBuffer.allocate(20);
            first.put((byte) -91);
            first.put((byte) 18);
            first.put((byte) packetIndex);
            // Only the low 8 bits of the length fit in this header byte.
            first.put((byte) length);
            byte[] firstData = new byte[16];
            source.get(firstData);
            first.put(firstData);
            smartService.writeCharacteristic(5, serviceUuid, characteristicUuid, first.array());
            length -= 16;
            // Middle fragments: 0xA6, 18, then 18 data bytes
            for (; length >= 18; length -= 18) {
                byte[] middleData = new byte[18];
                ByteBuffer middle = ByteBuffer.allocate(20);
                middle.put((byte) -90);
                middle.put((byte) 18);
                source.get(middleData);
                middle.put(middleData);
                smartService.writeCharacteristic(5, serviceUuid, characteristicUuid, middle.array());
            }
            // Last fragment: 0xA7, remaining length, then the remaining bytes
            if (length > 0) {
                ByteBuffer last = ByteBuffer.allocate(length + 2);
                byte[] lastData = new byte[length];
                last.put((byte) -89);
                last.put((byte) length);
                source.get(lastData);
                last.put(lastData);
                smartService.writeCharacteristic(5, serviceUuid, characteristicUuid, last.array());
            }
        }
        packetIndex++;
    }

    /**
     * Adds one fragment to dataBuffer. While no earlier fragment forced hex, a fragment whose
     * bytes all lie in 0x20..0x7e is kept as text. Otherwise it becomes two lowercase hex digits
     * per byte and hexMode stays on. Example: {0x31, 0x32} adds "12", then {0x01, 0x41} adds
     * "0141", and later fragments are hex too. receivedLength counts raw bytes either way.
     */
    final void appendPayload(byte[] payload) {
        Log.i(logTag, Arrays.toString(payload));
        boolean success = !hexMode;
        receivedLength += payload.length;
        String result = null;
        if (!hexMode) {
            for (byte b : payload) {
                if (b < 0x20 || b > 0x7e) {
                    success = false;
                    break;
                }
            }
            if (success) {
                try {
                    result = new String(payload, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    success = false;
                }
            }
        }
        if (!success) {
            StringBuilder sb = new StringBuilder();
            for (byte b : payload) {
                // Formatting a byte with %x treats it as unsigned, so -1 gives "ff" and each byte
                // yields exactly two characters.
                sb.append(String.format("%02x", b));
            }
            result = sb.toString();
            hexMode = true;
        }
        dataBuffer.append(result);
    }


    /**
     * A new array per call, holding only the gate service UUID.
     */
    protected static UUID[] getServiceUuids() {
        return new UUID[]{serviceUuid};
    }

    /**
     * Reassembles one notified response. The first byte selects the fragment kind: -59 starts a
     * response and carries the flag and total length, -58 continues it, -57 ends it, and anything
     * else is ignored. Byte 1 of each fragment is skipped without being read.
     */
    void handleReceivedPacket(byte[] packet) {
        byte[] payload;
        if (packet == null || packet.length < 2) {
            Log.w(logTag, "Invalid packet!");
            return;
        }
        if (packet[0] == -59) {
            if (packet.length < 4) {
                Log.w(logTag, "Invalid packet!");
                return;
            }
            // First fragment: header carries the packet flag and the expected total length
            packetFlag = packet[2] & 0xff;
            totalLength = packet[3] & 0xff;
            // Starting a new response discards the byte count and hex state of any earlier
            // unfinished one.
            receivedLength = 0;
            hexMode = false;
            payload = Arrays.copyOfRange(packet, 4, packet.length);
        } else if (packet[0] == -58) {
            payload = Arrays.copyOfRange(packet, 2, packet.length);
        } else {
            if (packet[0] == -57) {
                // Last fragment
                appendPayload(Arrays.copyOfRange(packet, 2, packet.length));
                // Compares raw byte counts rather than text length, so hex expansion does not
                // matter.
                if (totalLength == receivedLength) {
                    // Spaces are removed before decoding. Without a 0x prefix the text is read as
                    // hex pairs, so "0a1b" gives {10, 27}. With the prefix it is read in
                    // 4-character groups, each passed to Integer.decode, so "0x0a0x1b" gives {10,
                    // 27}. Empty text, a length that does not fit the group size or a bad digit
                    // leaves response null.
                    String data = dataBuffer.toString().replace(" ", "");
                    int length = data.length();
                    byte[] response;
                    try {
                        if (!data.startsWith("0x") && !data.startsWith("0X")) {
                            if (length > 0 && length % 2 == 0) {
                                int count = length / 2;
                                response = new byte[count];
                                for (int i = 0; i < count; i++) {
                                    response[i] = (byte) Integer.parseInt(
                                            data.substring(i * 2, (i + 1) * 2), 16);
                                }
                            } else {
                                response = null;
                            }
                        } else if (length > 0 && length % 4 == 0) {
                            int count = length / 4;
                            response = new byte[count];
                            for (int i = 0; i < count; i++) {
                                response[i] = Integer.decode(
                                        data.substring(i * 4, (i + 1) * 4)).byteValue();
                            }
                        } else {
                            response = null;
                        }
                    } catch (NumberFormatException e) {
                        Log.w(logTag, "Invalid response data!");
                        response = null;
                    }
                    Log.i(logTag, "tracelog data = " + dataBuffer.toString());
                    Log.i(logTag, "tracelog data(byte) = " + Arrays.toString(response));
                    // Byte 27 is the result. Exactly 1 means opened; anything else, including a
                    // response shorter than 28 bytes or none at all, counts as refused.
                    byte resp = (response != null && response.length > 27) ? response[27] : 0;
                    Log.i(logTag, "resp:" + resp);
                    if (bleHandler == null) {
                        Log.w(logTag, "ble handler is null");
                    } else {
                        // The result is queued before disconnecting, so it reaches the handler
                        // ahead of the failure the disconnect callback posts while connecting is
                        // still true; that later message is dropped once opening is cleared.
                        Message message = new Message();
                        message.what = resp == 1 ? 0 : 1;
                        message.obj = unlockInfo;
                        bleHandler.sendMessage(message);
                    }
                    smartService.disconnect();
                } else {
                    // The byte counts disagree, so a 4-byte status report with the stored flag,
                    // the received count and a fixed 68 is written back, and the partial data is
                    // discarded below.
                    Log.i(logTag, "reportPacketStatus packet_flag = 68");
                    byte[] report = {-88, (byte) packetFlag, (byte) receivedLength, 68};
                    smartService.writeCharacteristic(7, serviceUuid, characteristicUuid, report);
                }
                // Runs after both branches, so the next response starts from an empty buffer.
                dataBuffer.delete(0, dataBuffer.length());
                receivedLength = 0;
            }
            return;
        }
        // First and middle fragments only accumulate; nothing is decided until a last fragment
        // arrives.
        appendPayload(payload);
    }

    /**
     * Pairs each found device with the first requested entry of the same name. Example: requested
     * A and B, found A and C, gives one gate, A. With unlock requested and exactly one match it
     * connects to that gate. Otherwise the list goes to the handler as message 3: null when
     * nothing at all was found, and an empty list when devices were found but none matched.
     */
    final void handleScanResults() {
        // Stops the classic discovery fallback if it is still running.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        List<DeviceInfo> rightDevcies = unlockInfo.getRightDevcies();
        List<TelvozoGateInfo> telvozoGateInfos = new ArrayList<>();
        for (BleScanInfo scanInfo : scanResults) {
            for (DeviceInfo deviceInfo : rightDevcies) {
                if (deviceInfo.getDeviceName().equals(scanInfo.name)) {
                    TelvozoGateInfo gateInfo = new TelvozoGateInfo();
                    gateInfo.setId(deviceInfo.getDeviceId());
                    gateInfo.setName(deviceInfo.getDeviceName());
                    gateInfo.setMacAddress(scanInfo.address);
                    telvozoGateInfos.add(gateInfo);
                    break;
                }
            }
        }
        unlockInfo.setTelvozoGateInfos(telvozoGateInfos);
        if (unlockInfo.isUnlock() && telvozoGateInfos.size() == 1) {
            TelvozoGateInfo gateInfo = telvozoGateInfos.get(0);
            unlockInfo.setGateInfo(gateInfo);
            // Set before connecting so that, if the service is not yet bound, onServiceConnected
            // still makes the connection, and a drop is reported as a failure.
            connecting = true;
            connectDevice(gateInfo.getMacAddress());
        } else {
            if (bleHandler != null) {
                Message msg = new Message();
                msg.what = 3;
                msg.obj = scanResults.size() == 0 ? null : telvozoGateInfos;
                bleHandler.sendMessage(msg);
            } else {
                Log.w(logTag, "bleHandler is null");
            }
        }
    }

    /**
     * After the LE scan, an empty result starts classic discovery and evaluates its findings after
     * 2000 ms; any LE finding is evaluated at once. A discovery already in progress is not
     * restarted, and the current results are used.
     */
    void doAfterSearch() {
        Log.i(logTag, "doAfterSearch mScanResults.size = " + scanResults.size()
                + " mBluetoothAdapter.isDiscovering():" + bluetoothAdapter.isDiscovering());
        // Nothing found by the LE scan: fall back to classic discovery for a while
        if (scanResults.size() == 0 && !bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.startDiscovery();
            // Clears every pending scanHandler task before scheduling the discovery deadline, so
            // only that deadline remains.
            scanHandler.removeCallbacksAndMessages(null);
            scanHandler.postDelayed(new DiscoveryTimeoutRunnable(this), 2000L);
            return;
        }
        handleScanResults();
    }

    /**
     * Unbinds only when the service is connected; any exception, such as one from an already
     * unregistered receiver, is swallowed.
     */
    public final void close() {
        try {
            context.unregisterReceiver(discoveryReceiver);
            if (smartService != null) {
                context.unbindService(serviceConnection);
            }
            instance = null;
        } catch (Exception e) {
        }
    }

    /**
     * Connects directly to the given gate without scanning. Each failed check answers the listener
     * with a code and returns. Checks made after opening is set also clear it again, so a rejected
     * call does not leave the manager locked.
     */
    public final void unlockByGate(String cardId, TelvozoGateInfo gateInfo, int timeOut,
            TelvozoBluetoothAccessListener bluetoothAccessListener) {
        listener = bluetoothAccessListener;
        long centerCardId = 0;
        try {
            // Prefixes the card number with 6: "123" becomes 6123, later sent as
            // "0000000000000006123". Text that is not plain digits, or has more than 18 digits,
            // cannot parse into a long and fails with 10005.
            centerCardId = Long.parseLong("6" + cardId);
        } catch (Exception e) {
            if (listener != null) {
                listener.onFailure(true, "10005");
            }
            return;
        }
        if (centerCardId == 0 || gateInfo == null || TextUtils.isEmpty(gateInfo.getMacAddress())
                || timeOut <= 0 || listener == null) {
            Log.i(logTag, "parameter error!");
            if (listener != null) {
                listener.onFailure(true, "10005");
            }
            return;
        }
        if (opening) {
            Log.i(logTag, "try to open now!");
            listener.onFailure(true, "10008");
            return;
        } else {
            opening = true;
        }
        // LE scanning and GATT need API level 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.w(logTag, "build version = " + Build.VERSION.SDK_INT + " ,ble no support!");
            listener.onFailure(true, "10007");
            opening = false;
            return;
        }
        if (BluetoothAdapter.getDefaultAdapter() == null
                || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Log.i(logTag, "bluetooth disable");
            listener.onFailure(true, "10001");
            opening = false;
            return;
        }
        // Rebinds if the service was lost; the connect below then waits for onServiceConnected.
        if (smartService == null) {
            context.bindService(new Intent(context, BtSmartService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (bluetoothAdapter == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // A new UnlockInfo per attempt marks messages that carry an older one as stale in
        // BleMessageHandler.
        unlockInfo = new UnlockInfo();
        unlockInfo.setCardId(centerCardId);
        List<TelvozoGateInfo> telvozoGateInfos = new ArrayList<>();
        telvozoGateInfos.add(gateInfo);
        unlockInfo.setTelvozoGateInfos(telvozoGateInfos);
        unlockInfo.setGateInfo(gateInfo);
        unlockInfo.setUnlock(true);
        connecting = true;
        connectDevice(gateInfo.getMacAddress());
        // timeOut is in seconds, so 10 schedules the timeout after 10000 ms. Any timeout left from
        // an earlier attempt is removed first.
        bleHandler.removeCallbacks(timeoutTask);
        bleHandler.postDelayed(timeoutTask, timeOut * 1000);
    }

    /**
     * Runs the same checks as unlockByGate, reporting failures under the caller's unlock flag,
     * then scans for the named devices; the attempt ends through handleScanResults or the timeout.
     */
    public final void unlockByDevices(String cardId, List<String> deviceNames, boolean unlock,
            int timeOut, TelvozoBluetoothAccessListener bluetoothAccessListener) {
        listener = bluetoothAccessListener;
        long centerCardId = 0;
        try {
            centerCardId = Long.parseLong("6" + cardId);
        } catch (Exception e) {
            if (listener != null) {
                listener.onFailure(unlock, "10005");
            }
            return;
        }
        if (centerCardId == 0 || deviceNames == null || deviceNames.size() <= 0 || timeOut <= 0
                || listener == null) {
            Log.i(logTag, "parameter error!");
            if (listener != null) {
                listener.onFailure(unlock, "10005");
            }
            return;
        }
        if (opening) {
            Log.i(logTag, "try to open now!");
            listener.onFailure(unlock, "10008");
            return;
        } else {
            opening = true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.w(logTag, "build version = " + Build.VERSION.SDK_INT + " ,ble no support!");
            listener.onFailure(unlock, "10007");
            opening = false;
            return;
        }
        if (BluetoothAdapter.getDefaultAdapter() == null
                || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Log.i(logTag, "bluetooth disable");
            listener.onFailure(unlock, "10001");
            opening = false;
            return;
        }
        if (smartService == null) {
            context.bindService(new Intent(context, BtSmartService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (bluetoothAdapter == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        unlockInfo = new UnlockInfo();
        unlockInfo.setCardId(centerCardId);
        // Only names are filled in, because matching in handleScanResults compares names alone.
        List<DeviceInfo> rightDevices = new ArrayList<>();
        for (int i = 0; i < deviceNames.size(); i++) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setDeviceName(deviceNames.get(i));
            rightDevices.add(deviceInfo);
        }
        unlockInfo.setRightDevices(rightDevices);
        unlockInfo.setUnlock(unlock);
        scanLeDevice(true);
        bleHandler.removeCallbacks(timeoutTask);
        bleHandler.postDelayed(timeoutTask, timeOut * 1000);
    }

    /**
     * Hands the end of an attempt to the listener, once: 0 opened, 1 refused, 2 failure (arg1 the code),
     * 3 search result (null: nothing in range).
     */
    static class BleMessageHandler extends Handler {
        private final BleUnlockManager manager;

        BleMessageHandler(BleUnlockManager manager, Looper looper) {
            super(looper);
            this.manager = manager;
        }

        /**
         * The first message after opening is set ends the attempt; later ones find opening false
         * and are dropped. Failure codes in arg1 come from the timeout (10003) and from a lost
         * connection (10006).
         */
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            UnlockInfo info = manager.unlockInfo;
            // Result and failure messages carry the attempt's UnlockInfo, so one from an earlier
            // attempt is ignored here; the search result carries a list and is not subject to this
            // identity test.
            if (!manager.opening || (msg.obj instanceof UnlockInfo && msg.obj != info)) {
                Log.i(manager.logTag, "no attempt for message " + msg.what);
                return;
            }
            manager.opening = false;
            manager.connecting = false;
            // The attempt is over, so its pending timeout must not fire into the next one.
            removeCallbacks(manager.timeoutTask);
            switch (msg.what) {
                case 0:
                    // Direct unlock outcomes are always reported with unlock set to true.
                    manager.listener.onSuccess(true, Collections.singletonList(info.getGateInfo()));
                    break;
                case 1:
                    manager.listener.onFailure(true, "10004");
                    break;
                case 2:
                    manager.listener.onFailure(info.isUnlock(), String.valueOf(msg.arg1));
                    break;
                default:
                    // Finding no device at all is reported as failure 10002; a list, even an empty
                    // one, counts as a successful search.
                    if (msg.obj == null) {
                        manager.listener.onFailure(info.isUnlock(), "10002");
                    } else {
                        manager.listener.onSuccess(false, (List<TelvozoGateInfo>) msg.obj);
                    }
                    break;
            }
        }
    }

    static class ResultHandler extends Handler {
        private final BleUnlockManager manager;

        ResultHandler(BleUnlockManager manager) {
            super(Looper.getMainLooper());
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            // The packet was copied before posting, so the bytes here cannot change under the
            // parser.
            manager.handleReceivedPacket((byte[]) msg.obj);
        }
    }

    static class UnlockTimeoutRunnable implements Runnable {
        private final BleUnlockManager manager;

        UnlockTimeoutRunnable(BleUnlockManager manager) {
            this.manager = manager;
        }

        /**
         * Ends an attempt that ran past its deadline. It stops scanning, drops the pending
         * scan-stop and discovery deadlines so no search result follows, cancels discovery, closes
         * a link if one was requested and reports 10003.
         */
        @Override
        public void run() {
            Log.i(manager.logTag, "unlock timeout");
            manager.scanLeDevice(false);
            scanHandler.removeCallbacksAndMessages(null);
            if (manager.bluetoothAdapter.isDiscovering()) {
                manager.bluetoothAdapter.cancelDiscovery();
            }
            // connecting is cleared before disconnecting so the disconnect callback does not post
            // a second failure.
            if (manager.connecting) {
                manager.connecting = false;
                manager.smartService.disconnect();
            }
            manager.bleHandler.obtainMessage(2, 10003, 0, manager.unlockInfo).sendToTarget();
        }
    }

    static class BtSmartServiceConnection implements ServiceConnection {
        private final BleUnlockManager manager;

        BtSmartServiceConnection(BleUnlockManager manager) {
            this.manager = manager;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Checked before assigning, so a connect requested while the service was unbound is
            // carried out now; the gate was stored in unlockInfo before connecting was set.
            boolean waiting = manager.smartService == null && manager.connecting;
            manager.smartService = ((BtSmartService.LocalBinder) service).getService();
            if (waiting) {
                manager.connectDevice(manager.unlockInfo.getGateInfo().getMacAddress());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // connectDevice then does nothing until a new bind completes.
            manager.smartService = null;
        }
    }

    static class ScanStopRunnable implements Runnable {
        private final BleUnlockManager manager;

        ScanStopRunnable(BleUnlockManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            // Scheduled by scanLeDevice(true) to run after scanDuration.
            manager.scanLeDevice(false);
            manager.doAfterSearch();
        }
    }

    static class BleLeScanCallback implements BluetoothAdapter.LeScanCallback {
        private final BleUnlockManager manager;

        BleLeScanCallback(BleUnlockManager manager) {
            this.manager = manager;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Duplicates are tested last, so an address rejected for a weak signal or a missing
            // service can still be added from a later advertisement.
            if (rssi > manager.rssiThreshold && manager.parseServiceUuids(scanRecord).contains(serviceUuid)
                    && manager.scannedAddresses.add(device.getAddress())) {
                manager.scanResults.add(new BleScanInfo(device.getName(), device.getAddress()));
            }
        }
    }

    /** Sends the request once the gate's notifications are on; a drop before the answer is a failure. */
    static class GattConnectCallback extends BluetoothGattCallback {
        /**
         * Client configuration descriptor; writing it turns on notifications from the gate.
         */
        private static final UUID clientConfigUuid = UUID.fromString(
                "00002902-0000-1000-8000-00805f9b34fb");
        private final BleUnlockManager manager;

        GattConnectCallback(BleUnlockManager manager) {
            this.manager = manager;
        }

        /**
         * Only a disconnection while connecting is set counts; once the attempt has ended or the
         * timeout has cleared the flag, drops are ignored.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && manager.connecting) {
                manager.bleHandler.obtainMessage(2, 10006, 0, manager.unlockInfo).sendToTarget();
            }
        }

        /**
         * The service, characteristic and configuration descriptor must all exist and local
         * notifications must be enabled. Otherwise the link is closed, which the state callback
         * turns into failure 10006 while connecting.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(serviceUuid);
            BluetoothGattCharacteristic characteristic =
                    service == null ? null : service.getCharacteristic(characteristicUuid);
            BluetoothGattDescriptor descriptor =
                    characteristic == null ? null : characteristic.getDescriptor(clientConfigUuid);
            if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                Log.w(manager.logTag, "no gate service");
                manager.smartService.disconnect();
                return;
            }
            // The request is sent from onDescriptorWrite, after this write completes.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        /**
         * The card number is zero-padded to 19 ASCII digits, so transmitBlePacket sends one
         * 20-byte first write and a 5-byte last write carrying the remaining 3 bytes.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                manager.smartService.disconnect();
                return;
            }
            manager.transmitBlePacket(String.format(Locale.US, "%019d", manager.unlockInfo.getCardId())
                    .getBytes(StandardCharsets.US_ASCII));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is cloned because the next notification can update the characteristic
            // before the main looper handles this one.
            if (characteristicUuid.equals(characteristic.getUuid())) {
                manager.resultHandler.obtainMessage(0, characteristic.getValue().clone()).sendToTarget();
            }
        }
    }

    static class DiscoveryReceiver extends BroadcastReceiver {
        private final BleUnlockManager manager;

        DiscoveryReceiver(BleUnlockManager manager) {
            this.manager = manager;
        }

        /**
         * Classic discovery results skip the RSSI and service checks that the LE callback applies;
         * the started and finished actions are received but ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()) && device != null
                    && manager.scannedAddresses.add(device.getAddress())) {
                manager.scanResults.add(new BleScanInfo(device.getName(), device.getAddress()));
            }
        }
    }

    static class DiscoveryTimeoutRunnable implements Runnable {
        private final BleUnlockManager manager;

        DiscoveryTimeoutRunnable(BleUnlockManager manager) {
            this.manager = manager;
        }

        /**
         * Fires 2000 ms after classic discovery started; handleScanResults cancels discovery if it
         * is still running.
         */
        @Override
        public void run() {
            manager.handleScanResults();
        }
    }
}
