// Tracker replacement for tests: one BLE tracker living in Robolectric's Bluetooth shadows. It
// advertises its name, accepts the app's GATT connection, offers its command service (write RX,
// notify TX) and the Device Information firmware revision, and answers the app's JSON commands
// from its own state (firmware version, bound flag, profile, channel info, ...). Replies go out
// as 20-byte notifications on the main looper, so a test sees them after idling it.
package tracker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * A tracker. {@link #install} puts one on the air; the getters show its state and the setters
 * change what it will answer.
 * <p>
 * Commands and replies:
 * <ul>
 * <li>{"system_cmd":"getNowFwVer"} → {"system_cmd_ret":fw}; "setNowFwVer" with "system_cmd_arg"
 * sets it; "getPogoSt" → "1" when on the power cable, else "0"; "getQcInfo" → its state.</li>
 * <li>{"bind":"shaking"} → {"bind":"shaking"} once {@link #shake()} is called; "bind"/"unbind"
 * set the bound flag and echo.</li>
 * <li>{"speaker":"binding"} echoes; "find" rings and answers "alert"; "x" stops and echoes.</li>
 * <li>{"trackerinfo":"get"} → {"SN","MAC"} (MAC is the LoRa MAC).</li>
 * <li>{"profile":"get"} → the profile fields; a profile write stores the fields it carries and
 * answers {"profile_update":"success"}.</li>
 * <li>{"channelinfo":"getChInfo"} → the channel fields; a channel write stores them and answers
 * {"channelinfo":"success"}.</li>
 * <li>{"gsen_test":"test",...} → {"gsen_test":"shaking"} once shaken; "stop" echoes.</li>
 * <li>{"tracker_upgrade":"true"} → "ready" on the power cable, else "not_ready". Then the OTA
 * header (model_id, fw_ver, fw_size and tran_size in KB) → ota_ret "true", ret_code "101"; each
 * piece of tran_size KB plus its CRC-16 (Modbus, high byte first) → ret_code "102" and fw_cnt,
 * the pieces so far; a bad CRC → ota_ret "false", ret_code "201", fw_cnt the piece to send again;
 * after the last piece ret_code "300", and FLASH_MILLIS later {"upgrading_result":"true",
 * "upgraded_fw_ver":...}, with the new version in place.</li>
 * </ul>
 * Other commands get no reply.
 */
public final class Tracker {
    private static final String TAG = "Tracker";

    // The tracker's GATT table.
    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFO_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID FW_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /** Notification payload: the default ATT MTU of 23 less 3. */
    private static final int PACKET_SIZE = 20;
    private static final int RSSI = -60;
    /** How long flashing new firmware takes after the last piece. */
    public static final long FLASH_MILLIS = 3000;

    private static final String[] PROFILE_KEYS =
            {"profile", "GPS", "accelerometer", "temperature", "temperature_alarm", "report_period", "g_sens"};
    private static final String[] CHANNEL_KEYS =
            {"channelinfo", "CountryCode", "A1", "A2", "B1", "B2", "offset1", "offset2"};

    private final BluetoothDevice device;
    private final String mac;
    private final String name;
    private final Handler air = new Handler(Looper.getMainLooper());

    // State.
    private String fwVersion = "0.13";
    private String bleFwVersion = "0.02";
    private String serialNumber;
    private String loraMac;
    private boolean pogoPlugged = true;
    private boolean bound = false;
    private boolean ringing = false;
    private final JSONObject profile = new JSONObject();
    private final JSONObject channel = new JSONObject();
    private final List<String> receivedCommands = new ArrayList<>();
    /** The reply owed once the tracker is shaken, or null. */
    private JSONObject replyOnShake;

    // OTA: set by tracker_upgrade, then the header, then the pieces.
    private boolean upgradeReady = false;
    private int pieceSize = 0;               // > 0 while pieces are expected
    private int pieceCount;
    private int piecesReceived;
    private String upgradeVersion;
    private final ByteArrayOutputStream firmwareImage = new ByteArrayOutputStream();

    // The link: the current connection and the command bytes it has brought so far.
    private volatile Link link;
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private int depth;
    private boolean inString;
    private boolean escaped;

    private Tracker(BluetoothDevice device, String name) {
        this.device = device;
        this.mac = device.getAddress();
        this.name = name;
        serialNumber = "SN" + mac.replace(":", "");
        loraMac = mac;
        try {
            profile.put("profile", "1").put("GPS", "on").put("accelerometer", "on").put("temperature", "40")
                    .put("temperature_alarm", "on").put("report_period", "60").put("g_sens", "0.71875");
            channel.put("channelinfo", "Taiwan").put("CountryCode", "TW");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts a tracker on the air: it advertises to running and later scans and accepts GATT
     * connections to its address. Bluetooth must be on.
     *
     * @param mac  its BLE address, such as "C4:BE:84:12:34:56"
     * @param name its advertised name, such as "SPOTT_3456"
     */
    public static Tracker install(Context context, String mac, String name) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        final Tracker tracker = new Tracker(adapter.getRemoteDevice(mac), name);
        shadowOf(tracker.device).setName(name);
        shadowOf(tracker.device).setGattConnectionInterceptor(tracker::accept);
        tracker.advertise(adapter);
        return tracker;
    }

    private void advertise(BluetoothAdapter adapter) {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("Bluetooth is off; turn it on before installing a tracker");
        }
        // Flags (LE general discoverable, no BR/EDR), then the complete local name.
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[5 + nameBytes.length];
        adv[0] = 2;
        adv[1] = 0x01;
        adv[2] = 0x06;
        adv[3] = (byte) (nameBytes.length + 1);
        adv[4] = 0x09;
        System.arraycopy(nameBytes, 0, adv, 5, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), RSSI, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        shadowScanner.addScanResult(result);
        for (ScanCallback callback : shadowScanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Takes a new GATT connection from the app: offers the services and confirms the link. */
    private synchronized void accept(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService uart = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(rx);
        uart.addCharacteristic(tx);
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(FW_REVISION_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        revision.setValue(bleFwVersion);
        info.addCharacteristic(revision);
        shadowGatt.addDiscoverableService(uart);
        shadowGatt.addDiscoverableService(info);
        shadowGatt.allowCharacteristicNotification(tx);

        link = new Link(gatt, shadowGatt.getGattCallback(), tx);
        shadowGatt.setGattCallback(link);
        resetInput();
        pieceSize = 0;
        upgradeReady = false;
        air.post(() -> shadowGatt.notifyConnection(mac));
    }

    /** The tracker's end of one connection: sees what the app writes, passes the rest on. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic tx;
        volatile boolean notifying = false;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic tx) {
            this.gatt = gatt;
            this.app = app;
            this.tx = tx;
        }

        boolean isOpen() {
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            return shadowGatt.isConnected() && !shadowGatt.isClosed();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (RX_UUID.equals(c.getUuid()) && status == BluetoothGatt.GATT_SUCCESS) {
                receive(this, c.getValue());
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCCD_UUID.equals(d.getUuid())) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }

    // ---- what the app writes ----

    private synchronized void receive(Link from, byte[] data) {
        if (from != link) {
            return;
        }
        for (byte b : data) {
            if (pieceSize > 0) {
                input.write(b);
                if (input.size() == pieceSize + 2) {
                    byte[] piece = input.toByteArray();
                    input.reset();
                    send(firmwarePiece(piece));
                }
                continue;
            }
            // Commands are JSON objects, framed by their braces.
            if (depth == 0 && b != '{') {
                continue;
            }
            input.write(b);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (b == '\\') {
                    escaped = true;
                } else if (b == '"') {
                    inString = false;
                }
            } else if (b == '"') {
                inString = true;
            } else if (b == '{') {
                depth++;
            } else if (b == '}' && --depth == 0) {
                String text = new String(input.toByteArray(), StandardCharsets.UTF_8);
                resetInput();
                receivedCommands.add(text);
                try {
                    send(dispatch(new JSONObject(text)));
                } catch (JSONException e) {
                    Log.w(TAG, "ignoring " + text);
                }
            }
        }
    }

    private void resetInput() {
        input.reset();
        depth = 0;
        inString = false;
        escaped = false;
    }

    /** The reply to one command, or null for none (yet). */
    private JSONObject dispatch(JSONObject cmd) throws JSONException {
        Log.d(TAG, name + " got " + cmd);
        if (cmd.has("system_cmd")) {
            String sub = cmd.getString("system_cmd");
            Object ret;
            if (sub.equals("getNowFwVer")) {
                ret = fwVersion;
            } else if (sub.equals("setNowFwVer")) {
                fwVersion = cmd.getString("system_cmd_arg");
                ret = "success";
            } else if (sub.equals("getPogoSt")) {
                ret = pogoPlugged ? "1" : "0";
            } else if (sub.equals("getQcInfo")) {
                ret = new JSONObject().put("SN", serialNumber).put("MAC", loraMac).put("BLE_MAC", mac)
                        .put("fw_ver", fwVersion).put("ble_fw_ver", bleFwVersion)
                        .put("pogo", pogoPlugged ? "1" : "0").put("bind", bound ? "bind" : "unbind");
            } else {
                return null;
            }
            return new JSONObject().put("system_cmd", sub).put("system_cmd_ret", ret);
        }
        if (cmd.has("bind")) {
            String sub = cmd.getString("bind");
            if (sub.equals("shaking")) {
                replyOnShake = new JSONObject().put("bind", "shaking");
                return null;
            }
            if (sub.equals("bind") || sub.equals("unbind")) {
                bound = sub.equals("bind");
                return new JSONObject().put("bind", sub);
            }
            return null;
        }
        if (cmd.has("speaker")) {
            String sub = cmd.getString("speaker");
            if (sub.equals("find")) {
                ringing = true;
                return new JSONObject().put("speaker", "alert");
            }
            if (sub.equals("x")) {
                ringing = false;
            }
            return new JSONObject().put("speaker", sub);
        }
        if (cmd.has("trackerinfo")) {
            return new JSONObject().put("SN", serialNumber).put("MAC", loraMac);
        }
        if (cmd.has("profile")) {
            if (cmd.getString("profile").equals("get")) {
                return new JSONObject(profile.toString());
            }
            copyFields(cmd, profile, PROFILE_KEYS);
            return new JSONObject().put("profile_update", "success");
        }
        if (cmd.has("channelinfo")) {
            if (cmd.getString("channelinfo").equals("getChInfo")) {
                return new JSONObject(channel.toString());
            }
            copyFields(cmd, channel, CHANNEL_KEYS);
            return new JSONObject().put("channelinfo", "success");
        }
        if (cmd.has("gsen_test")) {
            if (cmd.getString("gsen_test").equals("stop")) {
                replyOnShake = null;
                return new JSONObject().put("gsen_test", "stop");
            }
            replyOnShake = new JSONObject().put("gsen_test", "shaking");
            return null;
        }
        if (cmd.has("tracker_upgrade")) {
            upgradeReady = pogoPlugged;
            return new JSONObject().put("tracker_upgrade", upgradeReady ? "ready" : "not_ready");
        }
        if (cmd.has("model_id")) {
            return firmwareHeader(cmd);
        }
        return null;
    }

    private static void copyFields(JSONObject from, JSONObject to, String[] keys) throws JSONException {
        for (String key : keys) {
            if (from.has(key)) {
                to.put(key, String.valueOf(from.get(key)));
            }
        }
    }

    private JSONObject firmwareHeader(JSONObject header) throws JSONException {
        int size = header.optInt("fw_size") * 1024;
        int tranSize = header.optInt("tran_size") * 1024;
        if (!upgradeReady || size <= 0 || tranSize <= 0 || !header.has("fw_ver")) {
            return new JSONObject().put("ota_ret", "false").put("ret_code", "104");
        }
        pieceSize = tranSize;
        pieceCount = (size + tranSize - 1) / tranSize;
        piecesReceived = 0;
        upgradeVersion = header.getString("fw_ver");
        firmwareImage.reset();
        input.reset();
        return new JSONObject().put("ota_ret", "true").put("ret_code", "101").put("fw_cnt", "0");
    }

    private JSONObject firmwarePiece(byte[] piece) {
        try {
            int crc = ((piece[pieceSize] & 0xFF) << 8) | (piece[pieceSize + 1] & 0xFF);
            if (crc != crc16(piece, pieceSize)) {
                return new JSONObject().put("ota_ret", "false").put("ret_code", "201")
                        .put("fw_cnt", String.valueOf(piecesReceived));
            }
            firmwareImage.write(piece, 0, pieceSize);
            piecesReceived++;
            if (piecesReceived < pieceCount) {
                return new JSONObject().put("ota_ret", "true").put("ret_code", "102")
                        .put("fw_cnt", String.valueOf(piecesReceived));
            }
            pieceSize = 0;
            upgradeReady = false;
            final Link flashing = link;
            air.postDelayed(() -> finishFlash(flashing), FLASH_MILLIS);
            return new JSONObject().put("ota_ret", "true").put("ret_code", "300")
                    .put("fw_cnt", String.valueOf(piecesReceived));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void finishFlash(Link flashing) {
        fwVersion = upgradeVersion;
        if (flashing == link) {
            try {
                send(new JSONObject().put("upgrading_result", "true").put("upgraded_fw_ver", fwVersion));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** CRC-16/Modbus: init 0xFFFF, reflected polynomial 0xA001. */
    private static int crc16(byte[] buf, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= buf[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    // ---- what the tracker sends ----

    /** Notifies a reply on the main looper, in packets of PACKET_SIZE. */
    private void send(JSONObject reply) {
        if (reply == null) {
            return;
        }
        final Link to = link;
        final byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        air.post(() -> {
            if (to != link || !to.notifying || !to.isOpen()) {
                return;
            }
            for (int start = 0; start < bytes.length; start += PACKET_SIZE) {
                byte[] packet = Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + PACKET_SIZE));
                to.tx.setValue(packet);
                to.app.onCharacteristicChanged(to.gatt, to.tx);
            }
        });
    }

    // ---- test API ----

    /** Shakes the tracker, which answers a waiting {"bind":"shaking"} or g-sensor test. */
    public synchronized boolean shake() {
        JSONObject reply = replyOnShake;
        replyOnShake = null;
        send(reply);
        return reply != null;
    }

    /** Drops the current connection from the tracker's side, as when it goes out of range. */
    public synchronized void dropConnection() {
        if (link != null && link.isOpen()) {
            final ShadowBluetoothGatt shadowGatt = shadowOf(link.gatt);
            link = null;
            air.post(() -> shadowGatt.notifyDisconnection(mac));
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public synchronized boolean isConnected() {
        return link != null && link.isOpen();
    }

    public synchronized boolean isBound() {
        return bound;
    }

    public synchronized boolean isRinging() {
        return ringing;
    }

    public synchronized String getFwVersion() {
        return fwVersion;
    }

    public synchronized String getLoraMac() {
        return loraMac;
    }

    public synchronized String getSerialNumber() {
        return serialNumber;
    }

    /** A copy of the profile fields (all Strings). */
    public synchronized JSONObject getProfile() {
        return copy(profile);
    }

    /** A copy of the channel fields (all Strings). */
    public synchronized JSONObject getChannelInfo() {
        return copy(channel);
    }

    /** Every command received, as written, oldest first. */
    public synchronized List<String> getReceivedCommands() {
        return new ArrayList<>(receivedCommands);
    }

    /** The firmware received by the last OTA transfer, without CRCs. */
    public synchronized byte[] getFirmwareImage() {
        return firmwareImage.toByteArray();
    }

    /** Whether the tracker takes itself to be bound to an account, as after {"bind":"bind"}. */
    public synchronized void setBound(boolean isBound) {
        bound = isBound;
    }

    public synchronized void setPogoPlugged(boolean plugged) {
        pogoPlugged = plugged;
    }

    public synchronized void setFwVersion(String version) {
        fwVersion = version;
    }

    /** The LoRa MAC, which trackerinfo reports as "MAC"; the app prefixes "101a" to it. */
    public synchronized void setLoraMac(String mac) {
        loraMac = mac;
    }

    public synchronized void setSerialNumber(String sn) {
        serialNumber = sn;
    }

    private static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
