/*
 * Tests DeviceObjBLE in two ways: over a stereo link that BLEControl opens to an Earbud at ADDR,
 * whose recorded images show the retry after a CRC mismatch, and as bare instances fed raw bytes
 * to check how writes are split and how answers are joined.
 */
package com.jalbetix.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalbetix.ota.ble.DeviceObjBLE;
import com.jalbetix.ota.ble.ICommander;
import com.jalbetix.ota.earbud.Earbud;
import com.jalbetix.ota.jalbetix_ble_util.BLEControl;
import com.renmevio.awotaer.OtaExample;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tracer command, and the rules the image transfer rests on. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    static final String ADDR = "00:11:22:33:44:55";
    final Earbud earbud = new Earbud(ADDR, Earbud.STEREO, Earbud.PRIMARY, Images.PART_NO, Images.MCU_279);

    /**
     * Places the earbud first so the connect to its address reaches it; the single stereo earbud
     * is then read from the left slot.
     */
    DeviceObjBLE connect() throws Exception {
        BLEControl control = BLEControl.getBLEControl();
        control.init(OtaExample.host(), true);
        control.setBLEConnStateListener(null);
        control.connectStereo(earbud.place().address);
        return control.getDeviceLeft();
    }

    @After
    public void disconnect() {
        BLEControl.getBLEControl().disconnect();
    }

    @Test
    public void tracerCommandGivesEarbudText() throws Exception {
        // The earbud echoes the text plus ": done by " and its address in answers of up to 16
        // characters, then an empty one, so these 38 characters come as 16, 16 and 6 and must be
        // joined here.
        assertEquals("get_version: done by " + ADDR, connect().write_tracer_res("get_version"));
    }

    @Test
    public void imageIsSentAgainOnCrcMismatch() throws Exception {
        DeviceObjBLE dev = connect();
        byte[] data = Images.dspParam(1, 2000);
        // On the next CRC request the earbud changes the image's middle byte, so the first check
        // fails and the image is loaded again.
        earbud.spoilImages = 1;
        dev.writeFlashOTA2_try_crc(data);
        assertEquals(2, earbud.received.size());
        assertFalse(Arrays.equals(data, earbud.received.get(0)));
        assertArrayEquals(data, earbud.received.get(1));
        assertTrue(dev.getSpecialException().getMessage().contains("CRC Error"));
        // 2000, not 4000: the count covers only the last send.
        assertEquals(data.length, dev.LoadedCount());

        earbud.spoilImages = 3;
        try {
            dev.writeFlashOTA2_try_crc(data);
            throw new AssertionError("no exception after three tries");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("try 3"));
        }
    }

    @Test
    public void writeSplitsFramesToMtu() throws Exception {
        List<Integer> pieces = new ArrayList<>();
        DeviceObjBLE dev = new DeviceObjBLE(new ICommander() {
            public boolean write(byte[] data, String description, int cid) {
                pieces.add(data.length);
                return true;
            }

            public void requestConnectionPriority_BALANCED() {
            }

            public void requestConnectionPriority_HIGH() {
            }

            public void requestConnectionPriority_LOW_POWER() {
            }
        }, 0);
        // 50 bytes leave as 20 + 20 + 10, at most 20 per write.
        dev.write(new byte[50], "split");
        assertEquals(Arrays.asList(20, 20, 10), pieces);
    }

    @Test
    public void receiverDropsNoiseAndJoinsSplitFrames() {
        DeviceObjBLE dev = new DeviceObjBLE(null, 0);
        ResReadInfo iRes = dev.addRRI_OTA();
        // Built as Earbud.send builds its answers: 50 49 01, five zero bytes, the length 3 as 3 0,
        // type 0x06, command 0x81 and one payload byte.
        byte[] frame = {0x50, 0x49, 0x01, 0, 0, 0, 0, 0, 3, 0, 0x06, (byte) 0x81, 0};
        // A lone 0x50 in the noise must not start a frame, and the eight frame bytes after the
        // noise leave the frame incomplete.
        dev.onBleDataReceived(new byte[]{1, 0x50, 3, 0x50, 0x49, 0x01, 0, 0, 0, 0, 0});
        assertFalse(iRes.IS_OK);
        dev.onBleDataReceived(Arrays.copyOfRange(frame, 8, 13));
        assertTrue(iRes.IS_OK);
        assertArrayEquals(frame, iRes.result);

        // noise with no marker, whose last byte starts the next frame's marker
        ResReadInfo next = dev.addRRI_OTA();
        dev.onBleDataReceived(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0x50});
        // Bytes 1 to 12, which together with the 0x50 that ended the noise make up the whole
        // frame.
        dev.onBleDataReceived(Arrays.copyOfRange(frame, 1, 13));
        assertTrue(next.IS_OK);
    }
}
