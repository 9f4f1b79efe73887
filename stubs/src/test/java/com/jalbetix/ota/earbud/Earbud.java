// Stand-in for the earbuds, a device that no machine here has. It plays one earbud for Robolectric
// through Robolectric's public Bluetooth shadows: its GATT service, its answers to the library's
// frames (computed from what it is sent and its own side, role, part number and MCU version), and
// its adverts. It keeps every image it is sent.
package com.jalbetix.ota.earbud;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.jalbetix.ota.DevObjOTA;
import com.jalbetix.ota.cmd_const.MMI_Commands_279;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Crc16;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Earbud {
    public static final int STEREO = 0, LEFT = 1, RIGHT = 2;
    public static final int PRIMARY = 0, SECONDARY = 1;
    static final String BASE = "-d129-aeb5-859b-d547e30ffcb1";
    static final UUID SERVICE = UUID.fromString("4157b510" + BASE);
    static final UUID AWCS_SERVICE = UUID.fromString("4157b610" + BASE);
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    public final int side, role, partNo, mcuVersion;
    /** Manufacturer id of its advert (0x07E3, 0x065C) or 0 for a plain one, and the data after it. */
    public int companyId = 0;
    public byte[] advData = new byte[0];
    public int rssi = -50;
    /** Advertised once a 0x07E3 primary is told 80 C1 00 on b611. */
    public Earbud partner;
    /** Air time before each answer, in ms. */
    public int answerDelayMs = 0;
    /** How many of the next images get one byte spoiled in its flash. */
    public int spoilImages = 0;

    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    public final List<String> commands = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private ByteArrayOutputStream flash = new ByteArrayOutputStream();
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "earbud");
        t.setDaemon(true);
        return t;
    });
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public Earbud(String address, int side, int role, int partNo, int mcuVersion) {
        this.address = address;
        this.side = side;
        this.role = role;
        this.partNo = partNo;
        this.mcuVersion = mcuVersion;
    }

    /** Puts the earbud at its address: each connectGatt to it reaches this earbud. */
    public Earbud place() {
        shadowOf(device()).setGattConnectionInterceptor(this::connected);
        return this;
    }

    /** Its advert, delivered when a scan starts. */
    public Earbud advertise() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(scanResult());
        return this;
    }

    BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    ScanResult scanResult() {
        byte[] record = companyId == 0 ? new byte[]{2, 1, 6} : new byte[4 + advData.length];
        if (companyId != 0) {
            record[0] = (byte) (3 + advData.length);
            record[1] = (byte) 0xFF;
            record[2] = (byte) companyId;
            record[3] = (byte) (companyId >> 8);
            System.arraycopy(advData, 0, record, 4, advData.length);
        }
        return new ScanResult(device(), ScanRecord.parseFromBytes(record), rssi, System.nanoTime());
    }

    private void connected(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt shadow = shadowOf(g);
        notify = addService(shadow, SERVICE, "b511", "b512");
        if (companyId == 0x07E3 && role == PRIMARY)
            addService(shadow, AWCS_SERVICE, "b611", "b612");
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        shadow.notifyConnection(address);
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, g.getDevice());
    }

    private static BluetoothGattCharacteristic addService(ShadowBluetoothGatt shadow, UUID uuid, String tx, String rx) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("4157" + tx + BASE),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(UUID.fromString("4157" + rx + BASE),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        n.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(n);
        shadow.allowCharacteristicNotification(n);
        shadow.addDiscoverableService(service);
        return n;
    }

    /** The link: passes the app's callbacks on, and the bytes it writes to the earbud. */
    class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_CONNECTED) {
                app.onConnectionStateChange(g, status, state);
                return;
            }
            // A link loss arrives later, and not at all once the app has closed the gatt.
            radio.execute(() -> {
                if (!shadowOf(g).isClosed())
                    app.onConnectionStateChange(g, status, state);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            byte[] value = c.getValue().clone();
            if (c.getUuid().toString().startsWith("4157b611") && Arrays.equals(value, new byte[]{(byte) 0x80, (byte) 0xC1, 0}))
                new Thread(partner::advertiseToScans).start();
            else
                radio.execute(() -> receive(value));
        }
    }

    private void advertiseToScans() {
        ScanResult result = scanResult();
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** Joins the written pieces into frames, 50 41 type cmd n and n bytes, and answers each. */
    private void receive(byte[] piece) {
        rx.write(piece, 0, piece.length);
        byte[] buf = rx.toByteArray();
        int pos = 0;
        while (buf.length - pos >= 5 && buf.length - pos >= 5 + (buf[pos + 4] & 0xFF)) {
            if (buf[pos] != 0x50 || buf[pos + 1] != 0x41) {
                pos++;
                continue;
            }
            int n = buf[pos + 4] & 0xFF;
            answer(buf[pos + 2], buf[pos + 3], Arrays.copyOfRange(buf, pos + 5, pos + 5 + n));
            pos += 5 + n;
        }
        rx.reset();
        rx.write(buf, pos, buf.length - pos);
    }

    private void answer(byte type, byte cmd, byte[] payload) {
        if (type == DevObjOTA.TYPE_TRACER) {
            String text = new String(payload) + ": done by " + address;
            commands.add("tracer " + new String(payload));
            for (int n = 0; n < text.length(); n += 16)
                send(type, (byte) 0, text.substring(n, Math.min(n + 16, text.length())).getBytes());
            send(type, (byte) 0x80, new byte[0]);
            return;
        }
        commands.add((type == DevObjOTA.TYPE_MMI ? "mmi " : "ota ") + (cmd & 0xFF));
        if (type == DevObjOTA.TYPE_MMI) {
            send(type, (byte) (cmd | 0x80), new byte[]{cmd, 0, (byte) (cmd == MMI_Commands_279.USR_USER_POWER_OFF ? 0 : 1)});
            return;
        }
        byte[] result;
        switch (cmd) {
            case DevObjOTA.OTA_CMD_GET_GRS_STATUS:
            case DevObjOTA.OTA_CMD_GRS_STATUS2:
                result = new byte[]{0, (byte) side, (byte) role};
                break;
            case DevObjOTA.OTA_CMD_GET_VERSION:
                result = new byte[7];
                System.arraycopy(BitConverter.GetBytes((short) partNo), 0, result, 1, 2);
                System.arraycopy(BitConverter.GetBytes(mcuVersion), 0, result, 3, 4);
                break;
            case DevObjOTA.OTA_CMD_ERASE:
                flash = new ByteArrayOutputStream();
                result = new byte[1];
                break;
            case DevObjOTA.OTA_CMD_LOAD:
                flash.write(payload, 0, payload.length);
                result = new byte[1];
                break;
            case DevObjOTA.OTA_CMD_GET_CRC:
                byte[] image = flash.toByteArray();
                if (spoilImages > 0 && image.length > 0) {
                    spoilImages--;
                    image[image.length / 2]++;
                }
                received.add(image);
                result = new byte[3];
                System.arraycopy(BitConverter.GetBytes(Crc16.ComputeCRC16(image)), 0, result, 1, 2);
                break;
            case DevObjOTA.OTA_CMD_OTA_MODE:
            case DevObjOTA.OTA_CMD_LOAD_INFO:
            case DevObjOTA.OTA_CMD_UPDATE:
                result = new byte[1];
                break;
            default:
                result = new byte[]{2};
        }
        send(type, (byte) (cmd | 0x80), result);
    }

    /** Notifies 50 49 01 00 00 00 00 00 m(2) type cmd and the payload on b512, after the air time. */
    private void send(byte type, byte cmd, byte[] payload) {
        byte[] frame = new byte[12 + payload.length];
        frame[0] = 0x50;
        frame[1] = 0x49;
        frame[2] = 0x01;
        frame[8] = (byte) (2 + payload.length);
        frame[9] = (byte) ((2 + payload.length) >> 8);
        frame[10] = type;
        frame[11] = cmd;
        System.arraycopy(payload, 0, frame, 12, payload.length);
        try {
            Thread.sleep(answerDelayMs);
        } catch (InterruptedException e) {
            return;
        }
        notify.setValue(frame);
        app.onCharacteristicChanged(gatt, notify);
    }

    /** How many commands of this kind it was sent, e.g. count("ota 20"). */
    public int count(String command) {
        return (int) commands.stream().filter(command::equals).count();
    }
}
