/*
 * Drives an over-the-air firmware update over BLE, either for a single stereo device or for a
 * left/right pair. The constructor initialises the BLE control singleton. scanDevice registers
 * this object as the connection listener and connects, and the onGRSConnected callback then calls
 * startUpdate. startUpdate parses the image buffers and runs BLESynUpdate on a worker thread,
 * while a second thread polls the sent byte count once a second. Several fields are shared across
 * these threads: isUpdating, synUpdate, progressThread and isReported. completeOTA and onFailed
 * are synchronized. isReported, reset by scanDevice, stops a run from reporting failure twice or
 * reporting failure after completion. otaLogs collects every step and is handed to the delegate on
 * failure.
 */
package com.renmevio.awotaer;

import android.content.Context;

import com.jalbetix.ota.ReadImageFile;
import com.jalbetix.ota.jalbetix_ble_util.BLEConnStateListener;
import com.jalbetix.ota.jalbetix_ble_util.BLEControl;
import com.jalbetix.ota.ble.BLESynUpdate;
import com.jalbetix.ota.enum_struct.FileSystemTable;
import com.jalbetix.ota.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OTAer implements BLEConnStateListener {

    private static String TAG = "OTAer";
    private final Context ctx;
    /**
     * Stereo mode reads only rBuf, even though that image is sent to getDeviceLeft; GRS mode sends
     * lBuf to the left device and rBuf to the right.
     */
    private byte[] lBuf;
    private byte[] rBuf;
    /**
     * Always holds exactly two entries, left address then right address, in the order the scan
     * methods read them.
     */
    private List<String> listBdAddr;
    private Boolean isStereoOnly;

    private BLESynUpdate synUpdate;
    /**
     * Sum of the image lengths to send; it is the denominator of every progress fraction computed
     * here.
     */
    private int totalByteCount;
    /**
     * Last integer percent passed to the delegate, so the poller only reports changes.
     */
    private int iProgress;
    /**
     * Loop condition for the progress poller; it is cleared by completion, by failure and by
     * disconnect.
     */
    private Boolean isUpdating;
    private Thread progressThread;
    /**
     * Set once this run's outcome has been reported, and cleared only by scanDevice.
     */
    private boolean isReported;

    /**
     * Static, so it is shared by all instances and cleared by each new constructor; the whole
     * accumulated text goes to onFailed.
     */
    public static String otaLogs;
    /**
     * May stay null; every use checks it first.
     */
    public IOTAerDelegate delegate;
    /**
     * -1 marks a run that did not finish, which logOTAStatistics skips.
     */
    double _duration = -1;

    public OTAer(boolean isStereoOnly, byte[] lBuf, byte[] rBuf, String lAddr, String rAddr, Context ctx) {
        otaLogs = "";
        otaLogs += TAG + ": Hello from native OTAer!" + "\n";
        android.util.Log.d(TAG, "Hello from native OTAer!");

        this.isStereoOnly = isStereoOnly;
        this.lBuf = lBuf;
        this.rBuf = rBuf;
        this.listBdAddr = new ArrayList<>();
        this.listBdAddr.add(lAddr);
        this.listBdAddr.add(rAddr);
        this.ctx = ctx;

        // A failure here is only logged, so construction still succeeds on top of whatever state
        // the singleton is left in.
        try {
            BLEControl.getBLEControl().init(ctx, isStereoOnly);
        } catch (Exception e) {
            otaLogs += (TAG + ": " + e.getMessage() + "\n");
            android.util.Log.e(TAG, e.getMessage(), e);
        }
    }

    public void scanDevice() throws Exception {
        otaLogs += (TAG + ": Starting scanning" + "\n");
        android.util.Log.i(TAG, "Starting scanning!");
        // The listener is registered before connecting, so the connection callbacks reach this
        // instance.
        BLEControl.getBLEControl().setBLEConnStateListener(this);
        // Starts a fresh run whose outcome may be reported once.
        isReported = false;

        if (this.isStereoOnly) {
            scanStereoDevice();
        } else {
            scanGRSDevice();
        }
    }

    public void startUpdate() {
        if (this.isStereoOnly) {
            startStereoUpdate();
        } else {
            startGRSUpdate();
        }
    }

    private void startStereoUpdate() {
        try {
            isUpdating = true;
            otaLogs += (TAG + ": startUpdate()" + "\n");
            android.util.Log.i(TAG, "startUpdate()");
            // Stereo mode parses only the right buffer.
            final ReadImageFile rFile = new ReadImageFile(rBuf);
            totalByteCount = rFile.ImageLength();
            // An image list with no entries is rejected before the device is touched.
            if (rFile.getListImageInfo().size() <= 0) {
                otaLogs += (TAG + ": Too few images in one of stereo buffers." + "\n");
                android.util.Log.e(TAG, "Too few images in one of stereo buffers.");
                // synUpdate is still null here, so onFailed reports 0%.
                onFailed(IOTAerDelegate.ERROR_FAILED_MALFORMED_IMAGE_BUFF);
                return;
            }

            otaLogs += (TAG + " : Stereo image version: " + rFile
                    .getCustomerVersion(FileSystemTable.ImageName.MCU_CODE) + "\n");
            android.util.Log.d(TAG, "Stereo image version: " + rFile
                    .getCustomerVersion(FileSystemTable.ImageName.MCU_CODE));
            if (!BLEControl.getBLEControl().isStereoConnected()) {
                otaLogs += (TAG + " : Stereo is not connected." + "\n");
                android.util.Log.e(TAG, "Stereo is not connected.");
                onFailed(IOTAerDelegate.ERROR_GRS_DISCONNECT);
                return;
            }

            otaLogs += (TAG + " : Stereo device: " + BLEControl.getBLEControl()
                    .getDeviceLeft()
                    .toString()
                    + "\n");
            android.util.Log.d(TAG, "Stereo device: "
                    + BLEControl.getBLEControl().getDeviceLeft().toString());
            // The transfer runs on its own thread, so this method returns right away; the outcome
            // arrives through the delegate.
            new Thread(() -> {
                try {
                    // Out-of-range value so the first computed progress is always reported
                    iProgress = 200;
                    progressThread = new Thread(this::updateProgress);
                    progressThread.start();

                    final long start = System.currentTimeMillis();
                    _duration = -1;

                    // Once synUpdate is assigned, the poller begins computing progress; before
                    // that it sees null and just sleeps.
                    synUpdate = new BLESynUpdate(rFile, BLEControl.getBLEControl().getDeviceLeft());
                    // This call is treated as blocking: polling stops and the duration is measured
                    // as soon as it returns.
                    synUpdate.update(true, 2);

                    // The poller is stopped before power-off, so no progress is reported after the
                    // transfer.
                    interruptUpdateThread();

                    BLEControl.getBLEControl().getDeviceLeft().POWER_OFF();
                    otaLogs += (TAG + " : Rebooting device" + "\n");
                    android.util.Log.i(TAG, "Rebooting device");
                    BLEControl.getBLEControl().getDeviceLeft().POWER_OFF();
                    otaLogs += (TAG + " : Disconnecting device" + "\n");
                    android.util.Log.i(TAG, "Disconnecting device");
                    BLEControl.getBLEControl().disconnect();
                    otaLogs += (TAG + " : Update done?" + "\n");
                    android.util.Log.i(TAG, "Update done?");

                    // Set only on the success path, so an exception leaves -1 and no statistics
                    // are logged.
                    _duration = Utils.round((System.currentTimeMillis() - start) / 1000.0);
                } catch (Exception e) {
                    otaLogs += (TAG + " : *** Exception starting update: " + e
                            .getMessage() + "\n");
                    android.util.Log.e(TAG, "*** Exception starting update: " + e);
                    isUpdating = false;
                    interruptUpdateThread();
                    try {
                        BLEControl.getBLEControl().stopScanLeDevice();
                        BLEControl.getBLEControl().disconnect();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    onFailed(IOTAerDelegate.ERROR_FAILED_UNKNOWN);
                } finally {
                    logOTAStatistics(_duration);
                    completeOTA();
                }
            }).start();
        } catch (Exception e) {
            otaLogs += (TAG + " : *** Exception starting update: " + e.getMessage() + "\n");
            android.util.Log.e(TAG, "*** Exception starting update: " + e);
            isUpdating = false;
            interruptUpdateThread();
            try {
                BLEControl.getBLEControl().stopScanLeDevice();
                BLEControl.getBLEControl().disconnect();
            } catch (Exception e1) {
                otaLogs += (TAG + " : *** Exception starting update: " + e1.getMessage() + "\n");
                e1.printStackTrace();
            }
            onFailed(IOTAerDelegate.ERROR_FAILED_UNKNOWN);
        }
    }

    private void startGRSUpdate() {
        try {
            isUpdating = true;
            otaLogs += (TAG + ": startUpdate()" + "\n");
            android.util.Log.i(TAG, "startUpdate()");
            final ReadImageFile lFile = new ReadImageFile(lBuf);
            final ReadImageFile rFile = new ReadImageFile(rBuf);
            // Progress covers both sides, so 100% means both images were fully sent.
            totalByteCount = lFile.ImageLength() + rFile.ImageLength();
            // The run is rejected only when both image lists are empty; if one side is empty, it
            // still proceeds.
            if (lFile.getListImageInfo().size() <= 0 && rFile.getListImageInfo().size() <= 0) {
                otaLogs += (TAG + ": Too few images in one of left and/or right buffers." + "\n");
                android.util.Log.e(TAG, "Too few images in one of left and/or right buffers.");
                onFailed(IOTAerDelegate.ERROR_FAILED_MALFORMED_IMAGE_BUFF);
                return;
            }

            otaLogs += (TAG + " : Left image version: " + lFile
                    .getCustomerVersion(FileSystemTable.ImageName.MCU_CODE) + "\n");
            android.util.Log.d(TAG, "Left image version: " + lFile
                    .getCustomerVersion(FileSystemTable.ImageName.MCU_CODE));
            otaLogs += (TAG + " : Right image version: " + rFile
                    .getCustomerVersion(FileSystemTable.ImageName.MCU_CODE) + "\n");
            android.util.Log.d(TAG, "Right image version: " + rFile
                    .getCustomerVersion(FileSystemTable.ImageName.MCU_CODE));
            if (!BLEControl.getBLEControl().isGRSConnected()) {
                otaLogs += (TAG + " : GRS is not connected." + "\n");
                android.util.Log.e(TAG, "GRS is not connected.");
                onFailed(IOTAerDelegate.ERROR_GRS_DISCONNECT);
                return;
            }

            otaLogs += (TAG + " : Left device: " + BLEControl.getBLEControl()
                    .getDeviceLeft()
                    .toString()
                    + "\n");
            android.util.Log.d(TAG, "Left device: "
                    + BLEControl.getBLEControl().getDeviceLeft().toString());

            otaLogs += (TAG + " : Right device: " + BLEControl.getBLEControl()
                    .getDeviceRight()
                    .toString()
                    + "\n");
            android.util.Log.d(TAG, "Right device: "
                    + BLEControl.getBLEControl().getDeviceRight().toString());
            new Thread(() -> {
                try {
                    // Out-of-range value so the first computed progress is always reported
                    iProgress = 200;
                    progressThread = new Thread(this::updateProgress);
                    progressThread.start();

                    final long start = System.currentTimeMillis();
                    _duration = -1;

                    // The paired constructor sends each image to its own device within one
                    // transfer.
                    synUpdate = new BLESynUpdate(lFile,
                            rFile,
                            BLEControl.getBLEControl().getDeviceLeft(),
                            BLEControl.getBLEControl().getDeviceRight());
                    synUpdate.update(true, 2);

                    interruptUpdateThread();

                    otaLogs += (TAG + " : Shutdown device" + "\n");
                    android.util.Log.i(TAG, "Shutdown device");
                    // Only the device reporting itself as primary is powered off.
                    if (BLEControl.getBLEControl().getDeviceLeft().isPrimary()) {
                        BLEControl.getBLEControl().getDeviceLeft().POWER_OFF();
                    } else {
                        BLEControl.getBLEControl().getDeviceRight().POWER_OFF();
                    }
                    otaLogs += (TAG + " : Disconnecting device" + "\n");
                    android.util.Log.i(TAG, "Disconnecting device");
                    BLEControl.getBLEControl().disconnect();
                    otaLogs += (TAG + " : Update done?" + "\n");
                    android.util.Log.i(TAG, "Update done?");

                    _duration = Utils.round((System.currentTimeMillis() - start) / 1000.0);
                } catch (Exception e) {
                    otaLogs += (TAG + " : *** Exception starting update: " + e
                            .getMessage() + "\n");
                    android.util.Log.e(TAG, "*** Exception starting update: " + e);
                    isUpdating = false;
                    interruptUpdateThread();
                    try {
                        BLEControl.getBLEControl().stopScanLeDevice();
                        BLEControl.getBLEControl().disconnect();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    onFailed(IOTAerDelegate.ERROR_FAILED_UNKNOWN);
                } finally {
                    logOTAStatistics(_duration);
                    completeOTA();
                }
            }).start();
        } catch (Exception e) {
            otaLogs += (TAG + " : *** Exception starting update: " + e.getMessage() + "\n");
            android.util.Log.e(TAG, "*** Exception starting update: " + e);
            isUpdating = false;
            interruptUpdateThread();
            try {
                BLEControl.getBLEControl().stopScanLeDevice();
                BLEControl.getBLEControl().disconnect();
            } catch (Exception e1) {
                otaLogs += (TAG + " : *** Exception starting update: " + e1.getMessage() + "\n");
                e1.printStackTrace();
            }
            onFailed(IOTAerDelegate.ERROR_FAILED_UNKNOWN);
        }
    }

    private void scanStereoDevice() {
        otaLogs += (TAG + ": Starting stereoScanning" + "\n");
        android.util.Log.i(TAG, "Starting stereoScanning!");
        // An existing stereo link is dropped before connecting again.
        if (BLEControl.getBLEControl().isStereoConnected()) {
            otaLogs += (TAG + ": Disconnecting BLE" + "\n");
            android.util.Log.i(TAG, "Disconnecting BLE");
            BLEControl.getBLEControl().disconnect();
        }
        // Needs a non-empty left address; the right address is ignored in this mode.
        if (listBdAddr != null && !listBdAddr.isEmpty() && !"".equals(listBdAddr.get(0))) {
            BLEControl.getBLEControl().connectStereo(listBdAddr.get(0));
        } else {
            // This is reported synchronously from scanDevice, at 0% unless a transfer is still
            // holding synUpdate.
            onFailed(IOTAerDelegate.ERROR_SCAN_FAILED);
        }
    }

    private void scanGRSDevice() {
        otaLogs += (TAG + ": Starting grsScanning" + "\n");
        android.util.Log.i(TAG, "Starting grsScanning!");
        BLEControl.getBLEControl().setBLEConnStateListener(this);
        if (BLEControl.getBLEControl().isGRSConnected()) {
            otaLogs += (TAG + ": Disconnecting BLE" + "\n");
            android.util.Log.i(TAG, "Disconnecting BLE");
            BLEControl.getBLEControl().disconnect();
        }
        // Requires the two addresses to differ; two empty strings or two nulls are equal and fail
        // here.
        if (listBdAddr != null && !listBdAddr.isEmpty() && !Objects.equals(listBdAddr.get(0), listBdAddr
                .get(1))) {
            BLEControl.getBLEControl().connectGRS(listBdAddr);
        } else {
            onFailed(IOTAerDelegate.ERROR_SCAN_FAILED);
        }
    }

    private void updateProgress() {
        try {
            while (isUpdating) {
                // A local copy is taken so that completeOTA setting the field to null cannot break
                // the check-then-use below.
                BLESynUpdate synUpdate = this.synUpdate;
                if (synUpdate != null && delegate != null) {
                    float progressBytes = synUpdate.getProgressBytes();
                    float totalBytes = this.totalByteCount;
                    // Example: 51200 of 204800 bytes gives 0.25, which rounds to 25; the first
                    // value always differs from the initial 200.
                    float progress = progressBytes / totalBytes;
                    int iProgressNew = Math.round(progress * 100);
                    otaLogs += (TAG + " : Float total progress: " + progress + "\n");
                    android.util.Log.i(TAG, "Float total progress: " + progress);
                    otaLogs += (TAG + " : Int total progress: " + iProgressNew + "\n");
                    android.util.Log.i(TAG, "Int total progress: " + iProgressNew);
                    otaLogs += (TAG
                            + " : Int total progress: Previous Int total progress: "
                            + iProgress
                            + "\n");
                    android.util.Log.i(TAG, "Previous Int total progress: " + iProgress);
                    // Reports at most once per poll, and only when the whole percent changes, so
                    // several percent may be skipped in one second.
                    if (iProgressNew != iProgress) {
                        // The delegate receives the float fraction, not the rounded percent.
                        this.delegate.onProgressUpdate(progress);
                        this.iProgress = iProgressNew;
                    }
                }
                // One poll per second; an interrupt from interruptUpdateThread ends the sleep and
                // the loop silently.
                Thread.sleep(1000);
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            otaLogs += (TAG + " :  *** Exception updating progress: " + e.getMessage() + "\n");
            android.util.Log.e(TAG, "*** Exception updating progress: " + e);
        }
    }

    /**
     * seconds is -1 for an unfinished run.
     */
    private void logOTAStatistics(double seconds) {
        if (seconds == -1) {
            return;
        }

        // Example: 204800 bytes gives 200 KB, and over 40 seconds a speed of 5 KB/sec.
        double totalSize = Utils.round((totalByteCount / 1024.000));
        double speed = Utils.round(((totalByteCount / 1024.000) / seconds));
        String log = "***************************************\r\n" + " Time Spent : " + seconds + " sec\r\n";
        log += ("Data Amount : " + totalSize + " KB\r\n");
        log += ("Speed : " + speed + " KB/sec\r\n");
        // Appends whatever special exception text the BLE singleton currently holds.
        log += BLEControl.getBLEControl().getSpecialException() + "\r\n";
        log += "***************************************\r\n" + " ";

        otaLogs += (TAG + " : " + log + "\n");
        android.util.Log.d(TAG, log);
    }

    private synchronized void completeOTA() {
        // The cast applies to the numerator, so this is a float division.
        float progress = synUpdate == null ? 0.0f : (float) synUpdate.getProgressBytes() / this.totalByteCount;
        int iProgressNew = Math.round(progress * 100);
        isUpdating = false;
        // After this, any later onFailed reports 0% unless isReported stops it.
        synUpdate = null;

        // A run that ends below 100%, for example at 99%, gets neither onComplete nor onFailed
        // from here.
        if (iProgressNew == 100 && delegate != null) {
            isReported = true;
            delegate.onComplete();
        }
    }

    /**
     * Reports 0% when no transfer has begun, and nothing when it already reached 100% or the run's
     * outcome was already reported, so a late disconnect after success or a second failure is not
     * reported again.
     */
    private synchronized void onFailed(int errorCode) {
        isUpdating = false;
        int iProgressNew = 0;
        // The poller is stopped first, so it cannot report progress after the failure.
        interruptUpdateThread();

        BLESynUpdate synUpdate = this.synUpdate;
        if (synUpdate != null) {
            float progress = (float) synUpdate.getProgressBytes() / this.totalByteCount;
            iProgressNew = Math.round(progress * 100);
        }

        if (iProgressNew == 100 || isReported) {
            return;
        }
        isReported = true;

        otaLogs += (TAG + " : Crashed at: " + iProgressNew + "%" + "\n");
        android.util.Log.d(TAG, "Crashed at: " + iProgressNew + "%");

        if (delegate != null) {
            // The full log text gathered since construction goes to the delegate.
            delegate.onFailed(iProgressNew, errorCode, otaLogs);
        }
    }

    private void interruptUpdateThread() {
        // Clearing the field makes repeat calls do nothing; the poller also exits when it next
        // finds isUpdating false.
        Thread progressThread = this.progressThread;
        if (progressThread != null) {
            progressThread.interrupt();
            this.progressThread = null;
        }
    }

    @Override
    public void onGRSConnected() {
        otaLogs += (TAG + " : OnGRSConnected(): " + "\n");
        android.util.Log.d(TAG, "OnGRSConnected(): ");

        // startUpdate does not check isUpdating, so every connected callback begins a new
        // transfer.
        startUpdate();
    }

    /**
     * e must be non-null here, since its message is read directly.
     */
    @Override
    public void onGRSConnectFail(Exception e) {
        otaLogs += (TAG + " : OnGRSConnectFail():" + "\n");
        android.util.Log.d(TAG, "OnGRSConnectFail(): ");
        // The message may be null, in which case the text "null" is appended.
        otaLogs += (e.getMessage() + "\n");
        android.util.Log.d(TAG, e.toString());
        onFailed(IOTAerDelegate.ERROR_GRS_DISCONNECT);
    }

    @Override
    public void onScanFail(String info) {
        otaLogs += (TAG + " : OnScanFail(): " + info + "\n");
        android.util.Log.d(TAG, "OnScanFail(): " + info);
        // Goes through onFailed, so a scan failure after the run was already reported is ignored.
        onFailed(IOTAerDelegate.ERROR_SCAN_FAILED);
    }

    @Override
    public void onBLEDisconnected(int id) {
        // Fires for any disconnect, including the one issued after a successful transfer; onFailed
        // ignores that case when progress is 100% or already reported.
        otaLogs += (TAG + " : OnBLEDisconnected(): " + id + "\n");
        android.util.Log.d(TAG, "OnBLEDisconnected(): " + id);
        isUpdating = false;
        interruptUpdateThread();
        // Disconnect is requested again here; if it fails, the error is logged and the failure
        // report in finally still runs.
        try {
            BLEControl.getBLEControl().disconnect();
        } catch (Exception e) {
            otaLogs += (TAG + " : " + e.getMessage() + "\n");
            android.util.Log.e(TAG, e.getMessage(), e);
        } finally {
            onFailed(IOTAerDelegate.ERROR_GRS_DISCONNECT);
        }
    }
}
