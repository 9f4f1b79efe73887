/*
 * Runs one update as a host app would, set up from system properties, and prints the outcome. run
 * picks stereo or pair mode, places the earbuds, reads the firmware files, starts OTAer.scanDevice
 * with a delegate that prints each callback, waits for onComplete or onFailed, and then lists what
 * each earbud received. host is also used by the other test classes to ready the Robolectric
 * application.
 */
package com.renmevio.awotaer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.jalbetix.ota.earbud.Earbud;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Crc16;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part, as the app does it, with stand-in earbuds; the README runs it, the plain test
 * run does not. Options: -Dota.mode=stereo|pair, -Dota.left=FILE, -Dota.right=FILE (the stereo
 * file too), -Dota.laddr=ADDR, -Dota.raddr=ADDR, -Dota.mcu=MCU_VERSION, -Dota.part=PART_NO.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaExample {

    /** Location permissions granted, the BLE feature given, the adapter enabled. */
    public static Context host() {
        // The application context, so the permissions, the BLE feature and the enabled default
        // adapter set below hold for the context given to BLEControl and OTAer.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return app;
    }

    static void print(String line) {
        System.out.println(">> " + line);
    }

    static void printWhy(String logs) {
        // Keeps only lines with exception, fail, error or "not " in any case; the space lets
        // "image not left" through but not "nothing" or "notify".
        for (String line : logs.split("\n"))
            if (line.matches("(?i).*(exception|fail|error|not ).*"))
                print("  " + line);
    }

    @Test
    public void run() throws Exception {
        Context ctx = host();
        // Stereo unless ota.mode is exactly "pair", so "Pair" or a typo also gives stereo.
        boolean stereo = !"pair".equals(System.getProperty("ota.mode", "stereo"));
        String lAddr = System.getProperty("ota.laddr", "00:11:22:33:44:55");
        String rAddr = System.getProperty("ota.raddr", "00:11:22:34:44:55");
        // Integer.decode reads 0x or # as hex and a leading 0 as octal, so -Dota.part=010 gives 8.
        int mcu = Integer.decode(System.getProperty("ota.mcu", "0x02790100"));
        int part = Integer.decode(System.getProperty("ota.part", "7"));
        // Stereo places one STEREO primary at the left address; pair places a left primary and a
        // right secondary, both with the same part number and MCU version.
        List<Earbud> earbuds = stereo ? Arrays.asList(new Earbud(lAddr, Earbud.STEREO, Earbud.PRIMARY, part, mcu).place())
                : Arrays.asList(new Earbud(lAddr, Earbud.LEFT, Earbud.PRIMARY, part, mcu).place(),
                new Earbud(rAddr, Earbud.RIGHT, Earbud.SECONDARY, part, mcu).place());
        // Stereo passes a null left buffer and reads its one file from ota.right; a missing file
        // makes readAllBytes throw before OTAer starts.
        byte[] lBuf = stereo ? null : Files.readAllBytes(new File(System.getProperty("ota.left", "target/fw/left.bin")).toPath());
        byte[] rBuf = Files.readAllBytes(new File(System.getProperty("ota.right", stereo ? "target/fw/stereo.bin" : "target/fw/right.bin")).toPath());

        OTAer ota = new OTAer(stereo, lBuf, rBuf, lAddr, rAddr, ctx);
        CountDownLatch done = new CountDownLatch(1);
        ota.delegate = new IOTAerDelegate() {
            public void onComplete() {
                print("onComplete");
                done.countDown();
            }

            public void onProgressUpdate(float progress) {
                print("onProgressUpdate " + progress);
            }

            public void onFailed(int percent, int errorCode, String logs) {
                print("onFailed at " + percent + "%, error 0x" + Integer.toHexString(errorCode) + "; its logs tell why:");
                printWhy(logs);
                done.countDown();
            }

            public void onWrite(byte[] written, int length) {
                print("onWrite " + length);
            }

            public void onRequestConnectionPriorityHigh() {
                print("onRequestConnectionPriorityHigh");
            }

            public void onRequestConnectionPriorityBalanced() {
                print("onRequestConnectionPriorityBalanced");
            }

            public void onRequestConnectionPriorityLowPower() {
                print("onRequestConnectionPriorityLowPower");
            }
        };
        ota.scanDevice();
        // After a timeout the run still prints the earbuds, with OTAer's static otaLogs filtered
        // in place of the logs onFailed would give.
        if (!done.await(30, TimeUnit.SECONDS)) {
            print("neither onComplete nor onFailed came; OTAer.otaLogs tells why:");
            printWhy(OTAer.otaLogs);
        }
        for (Earbud earbud : earbuds) {
            print("earbud " + earbud.address + " received " + earbud.received.size() + " images, "
                    + earbud.count("ota 20") + " update commands, " + earbud.count("mmi 2") + " power-offs");
            for (byte[] image : earbud.received)
                print("  " + image.length + " bytes, CRC " + BitConverter.ToString(BitConverter.GetBytes(Crc16.ComputeCRC16(image))));
        }
    }
}
