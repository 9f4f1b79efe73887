/*
 * Keeps one shared controller that scans for BLE devices and connects either a single device
 * (stereo mode) or a left/right pair (GRS mode), holding them in two BLEConnection slots. init
 * checks the platform and stores the adapter, scanLeDevice starts scanning, and the scan callback
 * filters each result by RSSI, records it and picks one of three pairing paths: two addresses
 * 0x1000000 apart, two devices sharing a manufacturer-data group address, or the AWCS
 * primary-then-secondary sequence. Once a pair is present, each side is asked for its GRS_STATUS2,
 * the pair is validated, and the slots are swapped so slot 1 is the left side. The listener then
 * gets onGRSConnected or onGRSConnectFail. The scan callback and the 20 s polling thread read and
 * replace the same connection fields, and steps append to the static otaLogs string as well as
 * Logcat.
 */
package com.jalbetix.ota.jalbetix_ble_util;

import static com.renmevio.awotaer.OTAer.otaLogs;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.jalbetix.ota.ble.DeviceObjBLE;
import com.jalbetix.ota.cmd_const.GRS_STATUS2;
import com.jalbetix.ota.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BLEControl {

    private static final String TAG = "AW_OTA";
    /**
     * The single eager instance returned by getBLEControl; all scan and connection state lives on
     * it, so init must run before scanLeDevice, which throws "BLE not initial" while the adapter
     * is still null.
     */
    private static final BLEControl _bleControl = new BLEControl();
    private Context _context;
    private BluetoothAdapter _adapter;
    private boolean _isScanning = false;
    /**
     * RSSI floor in dBm: results weaker than this are dropped before anything is logged or stored.
     * With a limit of -70, a result at -75 is ignored and one at -60 is kept; -90 applies until
     * scanLeDevice overwrites it.
     */
    private int _rssi_lower_limit = -90;
    /**
     * Set when a connect path starts; cleared by scanLeDevice, stopScanLeDevice and disconnect.
     */
    private boolean _isConnecting = false;
    public boolean _isAWCSPrimaryConnected = false;
    private BLEConnStateListener _BLEConnStateListener;
    private BLEConnection _bleConn1;//左 or 單耳
    private BLEConnection _bleConn2;//右
    /**
     * Maps a six-byte group address, as hex text, to the device addresses seen advertising it; a
     * list reaching two distinct entries triggers connectGRS. Cleared at the start of each scan.
     */
    private final HashMap<String, List<String>> _hmGrsAddr = new HashMap<>();
    /**
     * Latest ScanResult per device address. The connect methods look devices and RSSI up here, and
     * checkBLEAddr walks its keys; it is cleared at each scan start.
     */
    private final HashMap<String, ScanResult> _hmBdAddrSR = new HashMap<>();
    /**
     * Selects single-device mode. init sets it from its argument, connectStereo forces it true,
     * and connectGRS and connect_AWCS_secondary force it false.
     */
    private boolean _isStereoOnly = false;

    //----------------------------------------------------------------------------------------------
    public static BLEControl getBLEControl() {
        return _bleControl;
    }

    /**
     * Dereferences the slot directly, so the caller must first confirm that a connection exists in
     * it (isGRSConnected or isStereoConnected).
     */
    public DeviceObjBLE getDeviceLeft() {
        return _bleConn1.getDeviceObj();
    }

    public DeviceObjBLE getDeviceRight() {
        return _bleConn2.getDeviceObj();
    }

    /**
     * Checks only that stereo mode is on and that a slot 1 object exists, not the GATT link state.
     */
    public boolean isStereoConnected() {
        return _isStereoOnly && _bleConn1 != null;
    }

    /**
     * True once both slot objects exist; the scan callback also uses this to stop storing further
     * results.
     */
    public boolean isGRSConnected() {
        return _bleConn1 != null && _bleConn2 != null;
    }

    public boolean isScanning() {
        return _isScanning;
    }

    public boolean isConnecting() {
        return _isConnecting;
    }

    /**
     * Checks run in order (BLE feature, adapter present, adapter enabled, fine location, coarse
     * location), and the first failure throws with its own message. Because the context and stereo
     * flag are stored first, they stay set even when a later check throws.
     */
    public void init(final Context context, boolean isStereoOnly) throws Exception {
        _context = context;
        this._isStereoOnly = isStereoOnly;
        if (!_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new Exception("BLE NOT supported");
        }
        _adapter = ((BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (_adapter == null) {
            throw new Exception("Bluetooth Adapter not found");
        }
        if (_adapter.isEnabled() == false)
            throw new Exception("Bluetooth Adapter not enabled");
        if (ContextCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            otaLogs = otaLogs + TAG + " : can NOT ACCESS_FINE_LOCATION" + "\n";
            Log.e(TAG, "can NOT ACCESS_FINE_LOCATION");
            throw new Exception("can NOT ACCESS_FINE_LOCATION");
        }
        if (ContextCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            otaLogs = otaLogs + TAG + " : can NOT ACCESS_COARSE_LOCATION" + "\n";
            Log.e(TAG, "can NOT ACCESS_COARSE_LOCATION");
            throw new Exception("can NOT ACCESS_COARSE_LOCATION");
        }
    }

    /**
     * Returns the message of slot 1's stored exception if there is one, otherwise slot 2's; an
     * empty string means neither slot holds one or the lookup itself threw.
     */
    public String getSpecialException() {
        try {
            Exception ex1 = null;
            if (_bleConn1 != null) {
                ex1 = _bleConn1.getDeviceObj().getSpecialException();
            }
            if (ex1 != null)
                return ex1.getMessage();
            if (_bleConn2 != null) {
                ex1 = _bleConn2.getDeviceObj().getSpecialException();
            }
            if (ex1 != null)
                return ex1.getMessage();
        } catch (Exception e) {
            otaLogs = otaLogs + TAG + " : " + e.getMessage() + "\n";
            Log.e(TAG, e.getMessage(), e);
        }
        return "";
    }


    /**
     * Produces "Left=<state>\r\nRight=<state>\r\n", writing Disconnected for an empty slot;
     * returns "" for a null context or on any exception, and the built text is also appended to
     * otaLogs.
     */
    public String getGattConnectionState(final Context context) {
        if (context == null) {
            return "";
        }
        try {
            String state = "";
            StringBuilder bld = new StringBuilder();
            bld.append("Left=");
            if (_bleConn1 != null) {
                bld.append(_bleConn1.getConnectionState(context));
            } else {
                bld.append("Disconnected");
            }
            bld.append("\r\n");
            bld.append("Right=");
            if (_bleConn2 != null) {
                bld.append(_bleConn2.getConnectionState(context));
            } else {
                bld.append("Disconnected");
            }
            bld.append("\r\n");
            state = bld.toString();
            otaLogs = otaLogs + TAG + " : " + state + "\n";
            return state;
        } catch (Exception e) {
            otaLogs = otaLogs + TAG + " : " + e.getMessage() + "\n";
            Log.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    //----------------------------------------------------------------------------------------------
    public void setBLEConnStateListener(BLEConnStateListener BLEConnStateListener) {
        this._BLEConnStateListener = BLEConnStateListener;
    }

    //-----------------------------------------------------------------------------------------------------------------------------------
    public void scanLeDevice(int rssi_lower_limit) throws Exception {
        if (_adapter == null) {
            throw new Exception("BLE not initial");
        }
        this._rssi_lower_limit = rssi_lower_limit;
        _isScanning = true;
        _isConnecting = false;
        // Both maps are cleared so pairing only considers devices seen during this scan.
        _hmGrsAddr.clear();
        _hmBdAddrSR.clear();
        // getBluetoothLeScanner returns null while Bluetooth is off, so this is checked before
        // startScan is called on it.
        if (_adapter.getBluetoothLeScanner() == null) {
            throw new Exception("BluetoothAdapter not enable");
        }
        _adapter.getBluetoothLeScanner().startScan(_LeScanCallback);
        otaLogs = otaLogs + TAG + " : " + "startScan" + "\n";
        Log.i(TAG, "startScan");
    }

    /**
     * Stops with the same callback instance that started the scan. connectGRS and
     * connect_AWCS_secondary call this before building their connections, but connect_AWCS_primary
     * leaves the scan running so the secondary can still be found.
     */
    public void stopScanLeDevice() throws Exception {
        _isScanning = false;
        _isConnecting = false;
        if (_adapter != null) {
            _adapter.getBluetoothLeScanner().stopScan(_LeScanCallback);
        }
        otaLogs = otaLogs + TAG + " : " + "stopScan" + "\n";
        Log.i(TAG, "stopScan");
    }

    //-----------------------------------------------------------------------------------------------------------------------------------

    private void connect_AWCS_secondary(String bd_addr) {
        // Reached from the scan callback once slot 1 is GATT-connected and a new AWCS advert comes
        // from an address exactly 0x1000000 away; it fills slot 2, checks the pair and reports the
        // result to the listener.
        try {
            otaLogs = otaLogs + TAG + " : " + "connect_AWCS_secondary=" + bd_addr + "\n";
            Log.d(TAG, "connect_AWCS_secondary=" + bd_addr);
            stopScanLeDevice();
            _isConnecting = true;
            // A second device means this is no longer a single-device session.
            _isStereoOnly = false;
            // Only devices recorded during the current scan can be used here; a missing entry
            // fails with "Scan Error".
            ScanResult scr1 = _hmBdAddrSR.get(bd_addr);
            if (scr1 == null) {
                throw new Exception("Scan Error");
            }
            BluetoothDevice device2 = scr1.getDevice();
            _bleConn2 = new BLEConnection(_context, _BLEConnStateListener, device2, BLEConst.Device2);
            _bleConn2.RSSI = scr1.getRssi();
            otaLogs = otaLogs + TAG + " : " + "BLE_Secondary_Connected" + "\n";
            Log.i(TAG, "BLE_Secondary_Connected");

            // Both sides are queried in turn; Unknow is treated as no reply and aborts the
            // pairing.
            GRS_STATUS2 grss1 = _bleConn1.getDeviceObj().send_OTA_CMD_GRS_STATUS2();
            if (grss1 == GRS_STATUS2.Unknow) {
                throw new Exception("No response");
            }
            otaLogs = otaLogs + TAG + " : " + "grss1=" + grss1.toString() + "\n";
            Log.d(TAG, "grss1=" + grss1.toString());

            GRS_STATUS2 grss2 = _bleConn2.getDeviceObj().send_OTA_CMD_GRS_STATUS2();
            if (grss2 == GRS_STATUS2.Unknow) {
                throw new Exception("No response");
            }
            otaLogs = otaLogs + TAG + " : " + "grss2=" + grss2.toString() + "\n";
            Log.d(TAG, "grss2=" + grss2.toString());

            // The pair is accepted only if both report a GRS status, the statuses differ, and
            // exactly one is left. L_Primary with R_Secondary passes; L_Primary with L_Secondary
            // fails the left/right check; two equal statuses fail the check before it.
            if (!isGRS(grss1)) {
                throw new Exception("No GRS1: Not GRS device");
            }
            if (!isGRS(grss2)) {
                throw new Exception("No GRS2: Not GRS device");
            }
            if (grss1 == grss2) {
                throw new Exception("GRS1 and GRS2 are equal: GRS Status Error");
            }
            if (isLeft(grss1) == isLeft(grss2)) {
                throw new Exception("GRS are equal: GRS Status Error");
            }
            // Puts the left device in slot 1. If grss1 is R_Primary and grss2 is L_Secondary, the
            // slots swap, so getDeviceLeft returns the device that reported L_Secondary.
            if (grss1 == GRS_STATUS2.GRS_R_Primary || grss1 == GRS_STATUS2.GRS_R_Secondary) {
                BLEConnection temp = _bleConn1;
                _bleConn1 = _bleConn2;
                _bleConn2 = temp;
            }
            // A throwing listener is caught here so it cannot send an already accepted pair into
            // the disconnect-and-fail path below.
            try {
                if (_BLEConnStateListener != null) {
                    _BLEConnStateListener.onGRSConnected();
                }
            } catch (Exception e) {
                otaLogs = otaLogs + TAG + " : " + e.getMessage() + "\n";
                Log.e(TAG, e.getMessage(), e);
            }
        } catch (Exception e) {
            // Any failure above tears down both slots, then reports onGRSConnectFail with "BLE
            // disconnected" followed by the cause; this path logs the cause to Logcat only, not to
            // otaLogs.
            Log.e(TAG, e.getMessage(), e);
            try {
                disconnect();
            } catch (Exception e1) {
                otaLogs = otaLogs + TAG + " : " + e1.getMessage() + "\n";
                Log.e(TAG, e1.getMessage(), e1);
            }
            try {
                if (_BLEConnStateListener != null) {
                    Exception ex = new Exception("BLE disconnected" + "\r\n" + e.getMessage());
                    _BLEConnStateListener.onGRSConnectFail(ex);
                }
            } catch (Exception e1) {
                otaLogs = otaLogs + TAG + " : " + e1.getMessage() + "\n";
                Log.e(TAG, e1.getMessage(), e1);
            }
        }

    }

    private void connect_AWCS_primary(String bd_addr, boolean isStereoOnly) {
        // Starts a fresh AWCS session: disconnect empties both slots before the scanned device is
        // placed in slot 1.
        try {
            otaLogs = otaLogs + TAG + " : " + "connect_AWCS_primary=" + bd_addr + "\n";
            Log.d(TAG, "connect_AWCS_primary=" + bd_addr);
            disconnect();
            _isConnecting = true;
            ScanResult scr1 = _hmBdAddrSR.get(bd_addr);
            if (scr1 == null) {
                throw new Exception("Scan Error");
            }
            BluetoothDevice device1 = scr1.getDevice();
            _bleConn1 = new BLEConnection(_context, _BLEConnStateListener, device1, BLEConst.Device1);
            _bleConn1.RSSI = scr1.getRssi();
            // In stereo mode the session ends at one device and success is reported at once, with
            // no secondary wait.
            if (isStereoOnly) {
                _isStereoOnly = true;
                otaLogs = otaLogs + TAG + " :  _isStereoOnly =" + _isStereoOnly + "\n";
                Log.d(TAG, "isStereoOnly=" + _isStereoOnly);
                try {
                    if (_BLEConnStateListener != null)
                        _BLEConnStateListener.onGRSConnected();
                } catch (Exception ex) {
                    otaLogs = otaLogs + TAG + ": ex.getMessage =   " + ex.getMessage() + "\n";
                    Log.e(TAG, ex.getMessage(), ex);
                }
                return;
            }
            // open2ndadv is called on the primary, and the scan keeps running; the scan callback
            // later matches the secondary by address distance and calls connect_AWCS_secondary.
            _bleConn1.open2ndadv();
            otaLogs = otaLogs + TAG + " : " + "BLE_Primary_Connected" + "\n";
            Log.i(TAG, "BLE_Primary_Connected");

            // Wait up to 20 s for the secondary device to connect
            final BLEConnection bleConnPrimary = _bleConn1;
            // The wait runs on its own thread so the scan callback returns and can keep receiving
            // results, including the secondary's advert.
            new Thread(() -> {
                try {
                    long cur_time = System.currentTimeMillis();
                    boolean isBD2Connected = false;
                    // Polls every 500 ms for at most 20000 ms, which is about 40 checks, while this
                    // primary is still the connection. If the secondary never reaches the GATT
                    // connected state, the listener is told of the failure and everything is
                    // disconnected. When no listener is set, nothing is disconnected.
                    while ((System.currentTimeMillis() - cur_time) < 20000 && _bleConn1 == bleConnPrimary) {
                        Thread.sleep(500);
                        isBD2Connected = isBD2Connected();
                        if (isBD2Connected)
                            break;
                    }
                    // The identity check stops a stale wait from reporting failure. disconnect
                    // nulls slot 1, and a right-side primary is swapped into slot 2 by
                    // connect_AWCS_secondary; either change ends the loop without a fail report.
                    if (!isBD2Connected && _bleConn1 == bleConnPrimary && _BLEConnStateListener != null) {
                        _BLEConnStateListener.onGRSConnectFail(new Exception("Connect to secondary device fail"));
                        disconnect();
                    }
                } catch (Exception e3) {
                    Log.e(TAG, e3.getMessage(), e3);
                }
            }).start();

        } catch (Exception e) {
            otaLogs = otaLogs + TAG + " : " + e.getMessage() + "\n";
            Log.e(TAG, e.getMessage(), e);
            try {
                disconnect();
            } catch (Exception e1) {
                otaLogs = otaLogs + TAG + " : " + e1.getMessage() + "\n";
                Log.e(TAG, e1.getMessage(), e1);
            }
            try {
                if (_BLEConnStateListener != null) {
                    Exception ex = new Exception("BLE disconnected" + "\r\n" + e.getMessage());
                    _BLEConnStateListener.onGRSConnectFail(ex);
                }
            } catch (Exception e1) {
                otaLogs = otaLogs + TAG + " : " + e1.getMessage() + "\n";
                Log.e(TAG, e1.getMessage(), e1);
            }
        }
    }

    public void connectStereo(String addressDevice) {
        // Connects one device by address. It uses the scan map entry if there is one and otherwise
        // resolves the address directly, so it also works without a scan; RSSI is set only in
        // other paths.
        try {
            otaLogs = otaLogs + TAG + " : " + "Starting connect to macAddress" + "\n";
            Log.i(TAG, "Starting connect to macAddress");
            disconnect();
            _isConnecting = true;
            _isStereoOnly = true;
            BluetoothDevice device1 = null;
            ScanResult scr1 = _hmBdAddrSR.get(addressDevice);
            if (scr1 == null) {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, which
                // lands in the failure handler below.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                device1 = bluetoothAdapter.getRemoteDevice(addressDevice);
            } else {
                device1 = scr1.getDevice();
            }
            if (device1 == null) {
                throw new Exception("Scan Error");
            }
            _bleConn1 = new BLEConnection(_context, _BLEConnStateListener, device1, BLEConst.Device1);
            otaLogs = otaLogs + TAG + " :  _isStereoOnly =" + _isStereoOnly + "\n";
            Log.d(TAG, "isStereoOnly=" + _isStereoOnly);
            try {
                if (_BLEConnStateListener != null)
                    _BLEConnStateListener.onGRSConnected();
            } catch (Exception ex) {
                otaLogs = otaLogs + TAG + ": ex.getMessage =   " + ex.getMessage() + "\n";
                Log.e(TAG, ex.getMessage(), ex);
            }

        } catch (Exception e) {
            otaLogs = otaLogs + TAG + " : " + e.getMessage() + "\n";
            Log.e(TAG, e.getMessage(), e);
            try {
                disconnect();
            } catch (Exception e1) {
                otaLogs = otaLogs + TAG + " : " + e1.getMessage() + "\n";
                Log.e(TAG, e1.getMessage(), e1);
            }
            try {
                if (_BLEConnStateListener != null) {
                    Exception ex = new Exception("BLE disconnected" + "\r\n" + e.getMessage());
                    _BLEConnStateListener.onGRSConnectFail(ex);
                }
            } catch (Exception e1) {
                otaLogs = otaLogs + TAG + " : " + e1.getMessage() + "\n";
                Log.e(TAG, e1.getMessage(), e1);
            }
        }
    }

    public void connectGRS(List<String> list_bd_addr) {
        // Uses the first two addresses of the list; a list with fewer than two throws on get and
        // goes to the failure path after everything has been disconnected.
        try {
            otaLogs = otaLogs + TAG + " : " + "Starting connect to macAddress" + "\n";
            Log.i(TAG, "Starting connect to macAddress");
            disconnect();
            stopScanLeDevice();
            _isConnecting = true;
            _isStereoOnly = false;
            String addressDevice1 = list_bd_addr.get(0);
            String addressDevice2 = list_bd_addr.get(1);
            BluetoothDevice device1 = null;
            BluetoothDevice device2 = null;
            ScanResult scr1 = _hmBdAddrSR.get(addressDevice1);
            ScanResult scr2 = _hmBdAddrSR.get(addressDevice2);
            // If either address is missing from this scan's results, both are resolved directly by
            // address, and RSSI is copied only when both scan results were found.
            if (scr1 == null || scr2 == null) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                device1 = bluetoothAdapter.getRemoteDevice(addressDevice1);
                device2 = bluetoothAdapter.getRemoteDevice(addressDevice2);
            } else {
                device1 = scr1.getDevice();
                device2 = scr2.getDevice();
            }
            if (device1 == null && device2 == null) {
                throw new Exception("Scan Error");
            }
            _bleConn1 = new BLEConnection(_context, _BLEConnStateListener, device1, BLEConst.Device1);
            _bleConn2 = new BLEConnection(_context, _BLEConnStateListener, device2, BLEConst.Device2);
            if (scr1 != null && scr2 != null) {
                _bleConn1.RSSI = scr1.getRssi();
                _bleConn2.RSSI = scr2.getRssi();
            }
            otaLogs = otaLogs + TAG + " : " + "BLE_GRS_Connected" + "\n";
            Log.i(TAG, "BLE_GRS_Connected");

            // The same validation and left-first swap as connect_AWCS_secondary follow, but with
            // shorter error messages.
            GRS_STATUS2 grss1 = _bleConn1.getDeviceObj().send_OTA_CMD_GRS_STATUS2();
            if (grss1 == GRS_STATUS2.Unknow) {
                throw new Exception("No response");
            }
            otaLogs = otaLogs + TAG + " : " + "grss1=" + grss1.toString() + "\n";
            Log.d(TAG, "grss1=" + grss1.toString());

            GRS_STATUS2 grss2 = _bleConn2.getDeviceObj().send_OTA_CMD_GRS_STATUS2();
            if (grss2 == GRS_STATUS2.Unknow) {
                throw new Exception("No response");
            }
            otaLogs = otaLogs + TAG + " : " + "grss2=" + grss2.toString() + "\n";
            Log.d(TAG, "grss2=" + grss2.toString());

            if (!isGRS(grss1)) {
                throw new Exception("Not GRS device");
            }
            if (!isGRS(grss2)) {
                throw new Exception("Not GRS device");
            }
            if (grss1 == grss2) {
                throw new Exception("GRS Status Error");
            }
            if (isLeft(grss1) == isLeft(grss2)) {
                throw new Exception("GRS Status Error");
            }
            if (grss1 == GRS_STATUS2.GRS_R_Primary || grss1 == GRS_STATUS2.GRS_R_Secondary) {
                BLEConnection temp = _bleConn1;
                _bleConn1 = _bleConn2;
                _bleConn2 = temp;
            }
            try {
                if (_BLEConnStateListener != null) {
                    _BLEConnStateListener.onGRSConnected();
                }
            } catch (Exception e) {
                otaLogs = otaLogs + TAG + " : " + e.getMessage() + "\n";
                Log.e(TAG, e.getMessage(), e);
            }
        } catch (Exception e) {
            otaLogs = otaLogs + TAG + " : " + e.getMessage() + "\n";
            Log.e(TAG, e.getMessage(), e);
            try {
                disconnect();
            } catch (Exception e1) {
                otaLogs = otaLogs + TAG + " : " + e1.getMessage() + "\n";
                Log.e(TAG, e1.getMessage(), e1);
            }
            try {
                if (_BLEConnStateListener != null) {
                    Exception ex = new Exception("BLE disconnected" + "\r\n" + e.getMessage());
                    _BLEConnStateListener.onGRSConnectFail(ex);
                }
            } catch (Exception e1) {
                otaLogs = otaLogs + TAG + " : " + e1.getMessage() + "\n";
                Log.e(TAG, e1.getMessage(), e1);
            }
        }
    }

    public void disconnect() {
        // Disconnects whatever slots exist, then clears both and the connecting flag; with both
        // slots empty it only resets the flag and logs.
        try {
            if (_bleConn1 != null) {
                _bleConn1.disconnect();
            }

            if (_bleConn2 != null) {
                _bleConn2.disconnect();
            }
            _bleConn1 = null;
            _bleConn2 = null;
            _isConnecting = false;
            otaLogs = otaLogs + TAG + " : " + " Disconnect BLE" + "\n";
            Log.i(TAG, " Disconnect BLE");
        } catch (Exception e) {
            otaLogs = otaLogs + TAG + " :  " + "Exception on disconnect()" + "\n";
            Log.i(TAG, "Exception on disconnect()");
            otaLogs = otaLogs + TAG + " : " + e.getMessage() + "\n";
            Log.e(TAG, e.getMessage(), e);
        }
    }
    /**
     * Drops the stored context. The GATT state checks read _context, so init must set it again
     * before the next scan.
     */
    public void clearContext(){
        _context = null;
    }
    //----------------------------------------------------------------------------------------------
    public boolean isLeft(GRS_STATUS2 grss) {
        if (grss == GRS_STATUS2.GRS_L_Primary || grss == GRS_STATUS2.GRS_L_Secondary) {
            return true;
        }
        return false;
    }

    /**
     * True only for the four left/right primary/secondary statuses; Unknow and any other value are
     * rejected.
     */
    public boolean isGRS(GRS_STATUS2 grss) {
        if (grss == GRS_STATUS2.GRS_L_Primary || grss == GRS_STATUS2.GRS_L_Secondary || grss == GRS_STATUS2.GRS_R_Primary || grss == GRS_STATUS2.GRS_R_Secondary) {
            return true;
        }
        return false;
    }

    /**
     * Asks the system BluetoothManager for the GATT state of the slot's device instead of relying
     * on the connection object.
     */
    private boolean isBD1Connected() {
        if (_bleConn1 == null) {
            return false;
        }
        BluetoothManager manager = (BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getConnectionState(_bleConn1.getBluetoothDevice(), BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    private boolean isBD2Connected() {
        if (_bleConn2 == null) {
            return false;
        }
        BluetoothManager manager = (BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getConnectionState(_bleConn2.getBluetoothDevice(), BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }
    //----------------------------------------------------------------------------------------------

    private final ScanCallback _LeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult sr) {
            try {
                if (sr.getRssi() < _rssi_lower_limit) {
                    return;
                }
                otaLogs = otaLogs + TAG + " : " + "onScanResult=" + sr.getDevice().getAddress() + ",getRssi=" + sr.getRssi() + ",_rssi_lower_limit=" + _rssi_lower_limit + "\n";
                Log.d(TAG, "onScanResult=" + sr.getDevice().getAddress() + ",getRssi=" + sr.getRssi() + ",_rssi_lower_limit=" + _rssi_lower_limit);
                otaLogs = otaLogs + TAG + " " + "\tgetDeviceName()=" + sr.getScanRecord().getDeviceName() + "\n";
                Log.d(TAG, "\tgetDeviceName()=" + sr.getScanRecord().getDeviceName());
                // Once both slots exist, further results are only logged, not stored or acted on.
                if (isGRSConnected()) {
                    return;
                }
                String bd_addr = sr.getDevice().getAddress();
                // Stored before branching so checkBLEAddr and the connect methods can see the
                // current device.
                _hmBdAddrSR.put(bd_addr, sr);
                byte[] scanRecord = sr.getScanRecord().getManufacturerSpecificData(BLEConst.ManufacturerID_AW);//for AWCS
                // Only AW manufacturer data of exactly 9 bytes selects the AWCS path; absent or
                // other-length data falls through to the two pairing fallbacks.
                if (scanRecord == null || scanRecord.length != 9) {
                    // First fallback: look for any two recorded addresses exactly 0x1000000 apart.
                    List<String> list_bd_addr = checkBLEAddr();
                    if (list_bd_addr != null) {
                        connectGRS(list_bd_addr);
                        return;
                    }
                    byte[] scanRecord2 = sr.getScanRecord().getManufacturerSpecificData(BLEConst.ManufacturerID);
                    if (scanRecord2 == null) {
                        return;
                    }
                    // Second fallback needs at least 10 bytes. Bytes 3 to 8, six in all, become
                    // the group address, so a 10-byte record is the shortest that supplies them.
                    if (scanRecord2.length < 10) {
                        return;
                    }
                    byte[] grs_addr_byte = new byte[6];
                    System.arraycopy(scanRecord2, 3, grs_addr_byte, 0, 6);
                    String grs_addr = Utils.toHexString(grs_addr_byte, grs_addr_byte.length);
                    otaLogs = otaLogs + TAG + " " + "\tgrs_addr=" + grs_addr + "\n";
                    Log.d(TAG, "\tgrs_addr=" + grs_addr);
                    List<String> list_bd_addr2 = null;
                    if (_hmGrsAddr.containsKey(grs_addr)) {
                        list_bd_addr2 = _hmGrsAddr.get(grs_addr);
                    } else {
                        list_bd_addr2 = new ArrayList<>();
                        _hmGrsAddr.put(grs_addr, list_bd_addr2);
                    }
                    // Repeated adverts from the same device do not add it twice, so connectGRS
                    // runs only when two distinct addresses share a group address.
                    if (!list_bd_addr2.contains(bd_addr)) {
                        list_bd_addr2.add(bd_addr);
                    }
                    if (list_bd_addr2.size() == 2) {
                        connectGRS(list_bd_addr2);
                        return;
                    }
                    return;
                }
                otaLogs = otaLogs + TAG + "\tgetScanRecord()=" + Utils.toHexString(scanRecord) + "\n";
                Log.d(TAG, "\tgetScanRecord()=" + Utils.toHexString(scanRecord));
                // Further adverts from the device already in slot 1 are ignored.
                if (_bleConn1 != null && _bleConn1.getBluetoothDevice().getAddress().equals(bd_addr)) {
                    return;
                }
                // With slot 1 GATT-connected, a candidate becomes the secondary only at an address
                // distance of exactly 0x1000000. Otherwise this device becomes a new primary, and
                // since connect_AWCS_primary disconnects first, a slot 1 device not yet connected
                // is replaced.
                if (isBD1Connected()) {
                    long delta = Math.abs(Utils.convertAddrToLong(bd_addr) - Utils.convertAddrToLong(_bleConn1.getBluetoothDevice().getAddress()));
                    otaLogs = otaLogs + TAG + " : " + "delta=" + delta + "\n";
                    Log.d(TAG, "delta=" + delta);
                    if (delta == 0x1000000) {
                        connect_AWCS_secondary(bd_addr);
                    }
                } else {
                    connect_AWCS_primary(bd_addr,_isStereoOnly);
                }

            } catch (Exception e) {
                otaLogs = otaLogs + TAG + " : " + e.getMessage() + "\n";
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // Finds two scanned addresses that differ by exactly 0x1000000
        List<String> checkBLEAddr() {
            // Each address is compared with every address before it in key order, and the first
            // pair 0x1000000 apart is returned as [current, earlier]. HashMap order is
            // unspecified, so with several matching pairs which one is returned is not fixed; null
            // means no match or an exception.
            try {
                HashMap<Long, String> hmbd_addrLong = new HashMap<>();
                List<Long> list_bd_addrLong = new ArrayList<>();
                Iterator<String> i1_address = _hmBdAddrSR.keySet().iterator();
                while (i1_address.hasNext()) {
                    String bd_addr1 = i1_address.next();
                    Long node1 = Utils.convertAddrToLong(bd_addr1);
                    hmbd_addrLong.put(node1, bd_addr1);
                    Iterator<Long> i2_address = list_bd_addrLong.iterator();
                    while (i2_address.hasNext()) {
                        Long node2 = i2_address.next();
                        long delta = Math.abs(node2 - node1);
                        System.out.println("delta=" + delta);
                        System.out.println("\tbd_addr1=" + bd_addr1);
                        System.out.println("\tbd_addr2=" + hmbd_addrLong.get(node2));
                        if (delta == 0x1000000) {
                            List<String> list_bd_addr = new ArrayList<>();
                            list_bd_addr.add(bd_addr1);
                            list_bd_addr.add(hmbd_addrLong.get(node2));
                            return list_bd_addr;
                        }
                    }
                    // Added only after the comparisons, so an address is never compared with
                    // itself.
                    list_bd_addrLong.add(node1);
                }
            } catch (Exception e) {
                otaLogs = otaLogs + " : " + e.getMessage() + "\n";
                Log.e(TAG, e.getMessage(), e);
            }
            return null;
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are only logged; nothing is stored or connected from them.
            otaLogs = otaLogs + TAG + " : " + "onBatchScanResults=" + results.size() + "\n";
            Log.d(TAG, "onBatchScanResults=" + results.size());
        }

        @Override
        public void onScanFailed(int errorCode) {

            otaLogs = otaLogs + TAG + " : " + "onScanFailed=" + errorCode + "\n";
            Log.d(TAG, "onScanFailed=" + errorCode);
            try {
                if (_BLEConnStateListener == null) {
                    return;
                }
                // Only these three codes reach the listener; other codes, such as
                // SCAN_FAILED_ALREADY_STARTED, are only logged.
                if (errorCode == SCAN_FAILED_INTERNAL_ERROR) {
                    _BLEConnStateListener.onScanFail("SCAN_FAILED_INTERNAL_ERROR");
                } else if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                    _BLEConnStateListener.onScanFail("SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                } else if (errorCode == SCAN_FAILED_FEATURE_UNSUPPORTED) {
                    _BLEConnStateListener.onScanFail("SCAN_FAILED_FEATURE_UNSUPPORTED");
                }
            } catch (Exception e) {
                otaLogs = otaLogs + " : " + e.getMessage() + "\n";
                Log.e(TAG, e.getMessage(), e);
            }
        }
    };


}
