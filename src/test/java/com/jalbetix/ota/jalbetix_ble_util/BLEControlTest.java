/*
 * Checks that BLEControl's scan finds Earbud adverts and connects them as a left and right pair.
 * scan sets a listener whose onGRSConnected frees a latch, queues each advert and then scans;
 * assertPaired waits on that latch before it reads both slots.
 */
package com.jalbetix.ota.jalbetix_ble_util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalbetix.ota.Images;
import com.jalbetix.ota.earbud.Earbud;
import com.renmevio.awotaer.OtaExample;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** BLEControl's scan pairs earbuds by their adverts, left in slot one. */
@RunWith(RobolectricTestRunner.class)
public class BLEControlTest {
    final BLEControl control = BLEControl.getBLEControl();
    final Context ctx = OtaExample.host();
    final CountDownLatch connected = new CountDownLatch(1);

    static Earbud earbud(String address, int side, int role, int companyId, int rssi) {
        Earbud earbud = new Earbud(address, side, role, Images.PART_NO, Images.MCU_279);
        earbud.companyId = companyId;
        // Nine zero bytes for 0x07E3, else one fixed ten-byte array shared by all; with companyId
        // 0 the advert carries no manufacturer data at all.
        earbud.advData = companyId == 0x07E3 ? new byte[9] : new byte[]{0, 0, 0, 1, 2, 3, 4, 5, 6, 0};
        earbud.rssi = rssi;
        // place() lets a connect to this address reach the earbud even if it never advertises.
        return earbud.place();
    }

    void scan(Earbud... earbuds) throws Exception {
        control.init(ctx, false);
        control.setBLEConnStateListener(new BLEConnStateListener() {
            public void onGRSConnectFail(Exception e) {
            }

            public void onGRSConnected() {
                connected.countDown();
            }

            public void onBLEDisconnected(int id) {
            }

            public void onScanFail(String info) {
            }
        });
        for (Earbud earbud : earbuds)
            earbud.advertise();
        // -90 is the weakest signal accepted, as ignoresAdvertWeakerThanLimit shows.
        control.scanLeDevice(-90);
    }

    void assertPaired(Earbud left, Earbud right) throws Exception {
        assertTrue("no onGRSConnected", connected.await(10, TimeUnit.SECONDS));
        assertEquals(left.address, control.getDeviceLeft().Address);
        assertEquals(right.address, control.getDeviceRight().Address);
    }

    @After
    public void disconnect() {
        control.disconnect();
    }

    @Test
    public void pairsPrimaryWithSecondaryItOpens() throws Exception {
        Earbud primary = earbud("00:11:22:33:44:55", Earbud.RIGHT, Earbud.PRIMARY, 0x07E3, -50);
        // Only the primary advertises: a 0x07E3 primary offers b611, and writing 80 C1 00 there
        // sends the partner's advert to the running scans.
        primary.partner = earbud("00:11:23:33:44:55", Earbud.LEFT, Earbud.SECONDARY, 0x07E3, -50);
        scan(primary);
        // Though found second, the partner still takes the left slot.
        assertPaired(primary.partner, primary);
        assertEquals("Left=CONNECTED\r\nRight=CONNECTED\r\n", control.getGattConnectionState(ctx));
        // the primary's watch looks for its secondary every 500 ms
        Thread.sleep(600);
        control.disconnect();
        assertEquals("Left=Disconnected\r\nRight=Disconnected\r\n", control.getGattConnectionState(ctx));
    }

    @Test
    public void pairsAdvertsWithSameKey() throws Exception {
        Earbud left = earbud("00:11:22:33:44:55", Earbud.LEFT, Earbud.PRIMARY, 0x065C, -50);
        Earbud right = earbud("00:11:22:33:44:66", Earbud.RIGHT, Earbud.SECONDARY, 0x065C, -50);
        // Right is queued first, yet left must take slot one; both carry the same data after
        // 0x065C.
        scan(right, left);
        assertPaired(left, right);
    }

    @Test
    public void pairsAddressesOneStepApart() throws Exception {
        Earbud right = earbud("00:11:22:33:44:55", Earbud.RIGHT, Earbud.PRIMARY, 0, -50);
        Earbud left = earbud("00:11:23:33:44:55", Earbud.LEFT, Earbud.SECONDARY, 0, -50);
        // Plain adverts, so only the addresses, whose third bytes differ by one, link the two.
        scan(left, right);
        assertPaired(left, right);
    }

    @Test
    public void ignoresAdvertWeakerThanLimit() throws Exception {
        // At -95 the right earbud is below the limit, which leaves the left one with no partner.
        scan(earbud("00:11:23:33:44:55", Earbud.LEFT, Earbud.SECONDARY, 0, -50), earbud("00:11:22:33:44:55", Earbud.RIGHT, Earbud.PRIMARY, 0, -95));
        assertFalse(control.isGRSConnected());
        assertFalse(control.isConnecting());
    }
}
