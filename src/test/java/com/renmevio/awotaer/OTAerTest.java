/*
 * Runs OTAer end to end through its delegate against Earbud objects placed at L and R. run sets a
 * Recorder as delegate, calls scanDevice and waits for onComplete or onFailed; assertHolds then
 * compares what an earbud flashed with the images ReadImageFile finds in the file. Two tests check
 * a good update and where its commands went, and two check the code and percent of a failure.
 */
package com.renmevio.awotaer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalbetix.ota.Images;
import com.jalbetix.ota.ReadImageFile;
import com.jalbetix.ota.earbud.Earbud;
import com.jalbetix.ota.enum_struct.ImageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Firmware updates through OTAer, as the app calls it, on stand-in earbuds. */
@RunWith(RobolectricTestRunner.class)
public class OTAerTest {
    static final String L = "00:11:22:33:44:55", R = "00:11:22:34:44:55";
    final Context ctx = OtaExample.host();

    static class Recorder implements IOTAerDelegate {
        /**
         * Released by onComplete or onFailed; writes made before countDown are visible after await
         * returns, so the plain fields need no locking.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final List<Float> progress = new CopyOnWriteArrayList<>();
        boolean completed;
        /**
         * -1 shows that onFailed was not called.
         */
        int failedCode = -1, failedPercent = -1;
        String logs = "";

        public void onComplete() {
            completed = true;
            done.countDown();
        }

        public void onProgressUpdate(float p) {
            progress.add(p);
        }

        public void onFailed(int percent, int code, String logs) {
            failedPercent = percent;
            failedCode = code;
            this.logs = logs;
            done.countDown();
        }

        public void onWrite(byte[] b, int n) {
        }

        public void onRequestConnectionPriorityHigh() {
        }

        public void onRequestConnectionPriorityBalanced() {
        }

        public void onRequestConnectionPriorityLowPower() {
        }
    }

    static Recorder run(OTAer ota) throws Exception {
        Recorder r = new Recorder();
        // Set before scanDevice, so no early callback is missed.
        ota.delegate = r;
        ota.scanDevice();
        assertTrue("no onComplete or onFailed", r.done.await(30, TimeUnit.SECONDS));
        return r;
    }

    static void assertHolds(byte[] file, Earbud earbud) throws Exception {
        List<ImageInfo> images = new ReadImageFile(file).getListImageInfo();
        // The earbud adds one entry per CRC request, so a retried image would also fail the size
        // check.
        assertEquals(images.size(), earbud.received.size());
        for (int n = 0; n < images.size(); n++)
            assertArrayEquals(images.get(n).data, earbud.received.get(n));
    }

    @Test
    public void updatesStereoEarbud() throws Exception {
        Earbud earbud = new Earbud(L, Earbud.STEREO, Earbud.PRIMARY, Images.PART_NO, Images.MCU_279).place();
        // With 6 ms per answer, the first progress value must fall strictly between 0 and 1.
        earbud.answerDelayMs = 6;
        byte[] file = Images.dump(Images.cust(true), Images.dspParam(1, 60000), Images.mcu(5, 1, 1));
        Recorder r = run(new OTAer(true, null, file, L, R, ctx));
        assertTrue(r.completed);
        assertFalse(r.progress.isEmpty());
        assertTrue(r.progress.get(0) > 0 && r.progress.get(0) < 1);
        assertHolds(file, earbud);
        // The earbud logs "ota " or "mmi " and the command byte in decimal, so these count command
        // 20 and MMI command 2.
        assertEquals(3, earbud.count("ota 20"));
        assertEquals(2, earbud.count("mmi 2"));
    }

    @Test
    public void updatesPairSideBySide() throws Exception {
        Earbud left = new Earbud(L, Earbud.LEFT, Earbud.SECONDARY, Images.PART_NO, Images.MCU_279).place();
        Earbud right = new Earbud(R, Earbud.RIGHT, Earbud.PRIMARY, Images.PART_NO, Images.MCU_279).place();
        byte[] lFile = Images.dump(true, 2), rFile = Images.dump(false, 3);
        Recorder r = run(new OTAer(false, lFile, rFile, L, R, ctx));
        assertTrue(r.completed);
        assertHolds(lFile, left);
        assertHolds(rFile, right);
        // Left is the secondary; commands 20, 1 and MMI 2 reach only the primary right earbud.
        assertEquals(0, left.count("ota 20") + left.count("ota 1") + left.count("mmi 2"));
        assertEquals(3, right.count("ota 20"));
        assertEquals(1, right.count("ota 1"));
        assertEquals(1, right.count("mmi 2"));
    }

    @Test
    public void failsOnSwappedFiles() throws Exception {
        Earbud left = new Earbud(L, Earbud.LEFT, Earbud.PRIMARY, Images.PART_NO, Images.MCU_279).place();
        new Earbud(R, Earbud.RIGHT, Earbud.SECONDARY, Images.PART_NO, Images.MCU_279).place();
        // Swapped: the left buffer is the right file from updatesPairSideBySide, and the reverse.
        Recorder r = run(new OTAer(false, Images.dump(false, 3), Images.dump(true, 2), L, R, ctx));
        assertEquals(IOTAerDelegate.ERROR_FAILED_UNKNOWN, r.failedCode);
        assertEquals(0, r.failedPercent);
        assertTrue(r.logs, r.logs.contains("image not left"));
        // The side check fails before any image reaches the left earbud.
        assertEquals(0, left.received.size());
    }

    @Test
    public void failsBeforeTransferOnSameAddresses() throws Exception {
        // Same address twice and no earbud placed, which gives a scan error at 0 percent.
        Recorder r = run(new OTAer(false, Images.dump(true, 2), Images.dump(false, 3), L, L, ctx));
        assertEquals(IOTAerDelegate.ERROR_SCAN_FAILED, r.failedCode);
        assertEquals(0, r.failedPercent);
    }
}
