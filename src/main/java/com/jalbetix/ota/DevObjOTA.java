/*
 * Drives an earbud's over-the-air update on top of DevObj's frame writer and answer matching. Each
 * command registers the answer it expects through addRRI, writes a 50 41 frame, then waits for
 * that answer or throws. On top of this it reads the earbud's side and role and checks an image
 * against the earbud's part number and MCU version. It writes an image as erase, load info, a
 * stream of LOAD blocks and a CRC read, and repeats the whole image on a CRC mismatch. Block flow
 * control uses DevObj's _listFrameTrx, _moreFrameCount and _isCountMoreFrame, which writeFlashOTA2
 * resets before each pass.
 */
package com.jalbetix.ota;

import com.jalbetix.ota.cmd_const.GRS_STATUS;
import com.jalbetix.ota.cmd_const.GRS_STATUS2;
import com.jalbetix.ota.cmd_const.MMI_Commands_279;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Crc16;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The earbud's OTA command set over DevObj's frames: a request is 50 41 type cmd n and n payload
 * bytes; its answer carries type, cmd|0x80 and a status byte at offset 12, then the payload.
 */
public abstract class DevObjOTA extends DevObj
{
    public static final byte TYPE_TRACER = 0x02;
    public static final byte TYPE_OTA = 0x06;
    public static final byte TYPE_MMI = 0x07;

    public static final byte OTA_CMD_OTA_MODE = 0x01;
    public static final byte OTA_CMD_GET_GRS_STATUS = 0x02;
    public static final byte OTA_CMD_GRS_STATUS2 = 0x03;
    public static final byte OTA_CMD_GET_VERSION = 0x04;
    public static final byte OTA_CMD_ERASE = 0x10;
    public static final byte OTA_CMD_LOAD_INFO = 0x11;
    public static final byte OTA_CMD_LOAD = 0x12;
    public static final byte OTA_CMD_GET_CRC = 0x13;
    public static final byte OTA_CMD_UPDATE = 0x14;

    // An answer is waited for three times this long (ResReadInfo.wait_ack).
    public static int _timeout = 1000;

    /**
     * When false, writeFlashOTA2 allows one unanswered LOAD block at a time, whatever
     * _pre_sent_count holds.
     */
    public boolean _is_using_buffer = false;
    /**
     * Unanswered LOAD blocks allowed while _is_using_buffer is set; values below 1 act as 1.
     */
    public int _pre_sent_count = 1;
    /**
     * The length byte of a frame holds at most 255, which 236 fits.
     */
    public int _block_size = 236;

    /**
     * volatile, so a reading thread sees the latest count while writeFlashOTA2 adds to it.
     */
    private volatile int _loaded_count = 0;
    /**
     * null until send_OTA_CMD_GRS_STATUS2 first runs; isPrimary uses null to decide whether to
     * ask.
     */
    private GRS_STATUS2 _grs_status2 = null;
    /**
     * Nothing here clears it, so it stays set after a later try succeeds.
     */
    private Exception _special_exception = null;

    /**
     * Example: type 0x06, cmd 0x04 and an empty payload give 50 41 06 04 00; payload {1} with cmd
     * 0x01 gives 50 41 06 01 01 01.
     */
    public static byte[] frame(byte type, byte cmd, byte[] payload)
    {
        byte[] f = new byte[5 + payload.length];
        f[0] = 0x50;
        f[1] = 0x41;
        f[2] = type;
        f[3] = cmd;
        f[4] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 5, payload.length);
        return f;
    }

    public void setTransmission(byte[] frame)
    {
        if (frame != null && frame.length > 3)
            _transmission = frame[3];
    }

    /**
     * Sends one OTA command and returns its accepted answer; throws when none comes or it refuses.
     */
    byte[] send_OTA_CMD(byte cmd, byte[] payload, String description) throws Exception
    {
        // The expected answer is registered before the frame is written, so the wait below has it
        // to check against.
        ResReadInfo iRes = addRRI(TYPE_OTA, cmd);
        write(frame(TYPE_OTA, cmd, payload), description);
        // A false result, whether no answer came or the earbud refused, becomes this exception.
        if (!iRes.isOTACmdOK(_timeout, true))
            throw new Exception(description + " no response");
        return iRes.result;
    }

    public void send_OTA_MODE(boolean isOn) throws Exception
    {
        send_OTA_CMD(OTA_CMD_OTA_MODE, new byte[]{(byte) (isOn ? 1 : 0)}, "send_OTA_MODE");
    }

    /**
     * Side (0 stereo, 1 left, 2 right) and role (0 primary, 1 secondary) of the earbud; Unknow
     * when it does not answer.
     */
    public GRS_STATUS2 send_OTA_CMD_GRS_STATUS2()
    {
        // Rows are the side byte at offset 13 and columns the role byte at offset 14. For example,
        // side 2 and role 1 give GRS_R_Secondary, and both roles of side 0 give Stereo.
        GRS_STATUS2[][] table = {{GRS_STATUS2.Stereo, GRS_STATUS2.Stereo},
                {GRS_STATUS2.GRS_L_Primary, GRS_STATUS2.GRS_L_Secondary},
                {GRS_STATUS2.GRS_R_Primary, GRS_STATUS2.GRS_R_Secondary}};
        // Set before asking, so a failed or unreadable answer leaves Unknow cached rather than
        // null, and isPrimary then does not ask again.
        _grs_status2 = GRS_STATUS2.Unknow;
        try
        {
            byte[] res = send_OTA_CMD(OTA_CMD_GRS_STATUS2, new byte[0], "send_OTA_CMD_GRS_STATUS2");
            // The range checks keep out-of-table bytes, negative ones included, from indexing the
            // table.
            if (res.length >= 15 && res[13] >= 0 && res[13] < 3 && res[14] >= 0 && res[14] < 2)
                _grs_status2 = table[res[13]][res[14]];
        }
        catch (Exception e)
        {
            otaLog("send_OTA_CMD_GRS_STATUS2 " + e.getMessage());
        }
        return _grs_status2;
    }

    public GRS_STATUS send_OTA_CMD_GET_GRS_STATUS()
    {
        GRS_STATUS[] table = {GRS_STATUS.Stereo, GRS_STATUS.GRS_L, GRS_STATUS.GRS_R};
        try
        {
            byte[] res = send_OTA_CMD(OTA_CMD_GET_GRS_STATUS, new byte[0], "send_OTA_CMD_GET_GRS_STATUS");
            if (res.length >= 14 && res[13] >= 0 && res[13] < 3)
                return table[res[13]];
        }
        catch (Exception e)
        {
            otaLog("send_OTA_CMD_GET_GRS_STATUS " + e.getMessage());
        }
        // Reached on any failure or out-of-range byte; unlike the STATUS2 query, nothing is
        // cached.
        return GRS_STATUS.Unknow;
    }

    public boolean isPrimary()
    {
        // Asks only once, so a cached Unknow makes this false until send_OTA_CMD_GRS_STATUS2 is
        // called again.
        if (_grs_status2 == null)
            send_OTA_CMD_GRS_STATUS2();
        return _grs_status2 == GRS_STATUS2.GRS_L_Primary || _grs_status2 == GRS_STATUS2.GRS_R_Primary;
    }

    public boolean get_IS_Stereo()
    {
        return send_OTA_CMD_GET_GRS_STATUS() == GRS_STATUS.Stereo;
    }

    /**
     * Reads the part number (2 bytes) and MCU version (4 bytes) of the earbud and checks the image
     * against them.
     */
    public void checkImageVersionMatch(ReadImageFile image) throws Exception
    {
        byte[] res = send_OTA_CMD(OTA_CMD_GET_VERSION, new byte[0], "get_version");
        // Offsets 13 to 18 hold the two fields, so 19 bytes are the least needed.
        if (res.length < 19)
            throw new Exception("get_version length not enough");
        // Masked to unsigned, so the bytes FF FF give 65535 rather than -1.
        int part_no = BitConverter.ToInt16(res, 13) & 0xFFFF;
        int mcu_version = BitConverter.ToInt32(res, 15);
        otaLog("part_no=" + part_no + ",mcu_version=0x" + Integer.toHexString(mcu_version));
        image.checkImageVersionMatch(part_no, mcu_version);
    }

    public void setPreSendCount(int pre_sent_count)
    {
        _pre_sent_count = pre_sent_count;
    }

    public void resetCount()
    {
        _loaded_count = 0;
    }

    /**
     * Bytes of the current image sent so far.
     */
    public int LoadedCount()
    {
        return _loaded_count;
    }

    public Exception getSpecialException()
    {
        return _special_exception;
    }

    /**
     * Writes one image and compares the earbud's CRC of it with the image's; on a mismatch the
     * whole image is sent again, three tries in all.
     */
    public void writeFlashOTA2_try_crc(byte[] data) throws Exception
    {
        // Computed once and reused for every try.
        short crc = Crc16.ComputeCRC16(data);
        for (int n = 1; ; n++)
        {
            writeFlashOTA2(data);
            byte[] res = send_OTA_CMD(OTA_CMD_GET_CRC, new byte[0], "get_crc");
            if (res.length < 15)
                throw new Exception("get_crc length not enough");
            short dev_crc = BitConverter.ToInt16(res, 13);
            if (dev_crc == crc)
                return;
            // Errors from writeFlashOTA2 or get_crc propagate at once; only a mismatch leads to
            // another try.
            _special_exception = new Exception("CRC Error (try " + n + "): image="
                    + BitConverter.ToString(BitConverter.GetBytes(crc)) + ",device=" + BitConverter.ToString(BitConverter.GetBytes(dev_crc)));
            otaLog(_special_exception.getMessage());
            // n counts tries, so the third mismatch throws instead of looping.
            if (n >= 3)
                throw _special_exception;
        }
    }

    /**
     * Erase, load info, then LOAD blocks of _block_size with at most _pre_sent_count unanswered.
     */
    private void writeFlashOTA2(byte[] data) throws Exception
    {
        _loaded_count = 0;
        // Erase and load info both carry the image length as four little-endian bytes, e.g. 1000
        // as E8 03 00 00.
        send_OTA_CMD(OTA_CMD_ERASE, BitConverter.GetBytes(data.length), "erase");
        send_OTA_CMD(OTA_CMD_LOAD_INFO, BitConverter.GetBytes(data.length), "load_info");
        // With buffering on and _pre_sent_count 4, up to four blocks may wait for answers; with
        // buffering off, or a count of 0, only one may.
        int window = _is_using_buffer ? Math.max(1, _pre_sent_count) : 1;
        int blocks = 0;
        synchronized (_listFrameTrx)
        {
            // Entries left from an earlier pass would otherwise count as unanswered blocks.
            _listFrameTrx.clear();
        }
        _moreFrameCount = 0;
        _isCountMoreFrame = true;
        try
        {
            // Example: 1000 bytes go at 0, 236, 472, 708 and 944, the last block 56 bytes long, so
            // five blocks are sent.
            for (int pos = 0; pos < data.length; pos += _block_size)
            {
                waitFor(() -> inFlight() < window, "load no response");
                byte[] block = Arrays.copyOfRange(data, pos, Math.min(pos + _block_size, data.length));
                write(frame(TYPE_OTA, OTA_CMD_LOAD, block), "load");
                _loaded_count += block.length;
                blocks++;
            }
            // A final copy is needed because the lambda cannot capture blocks, which the loop
            // changes.
            final int sent = blocks;
            // With five blocks sent, this returns once _moreFrameCount reaches 5.
            waitFor(() -> _moreFrameCount >= sent, "load no response");
        }
        finally
        {
            // In finally, so a timeout does not leave counting switched on.
            _isCountMoreFrame = false;
        }
    }

    private int inFlight()
    {
        synchronized (_listFrameTrx)
        {
            return _listFrameTrx.size();
        }
    }

    /**
     * Waits for the earbud's answers as long as a command does.
     */
    private void waitFor(BooleanSupplier done, String error) throws Exception
    {
        long start = System.currentTimeMillis();
        while (!done.getAsBoolean())
        {
            // With the default _timeout the limit is 3000 ms, counted afresh for each wait rather
            // than for the whole image.
            if (System.currentTimeMillis() - start > 3L * _timeout)
                throw new Exception(error);
            Thread.sleep(1);
        }
    }

    public void send_OTA_CMD_UPDATE(byte flag) throws Exception
    {
        send_OTA_CMD(OTA_CMD_UPDATE, new byte[]{flag}, "send_OTA_CMD_UPDATE");
    }

    public void POWER_OFF() throws Exception
    {
        ResReadInfo iRes = addRRI(TYPE_MMI, MMI_Commands_279.USR_USER_POWER_OFF);
        write(frame(TYPE_MMI, MMI_Commands_279.USR_USER_POWER_OFF, new byte[0]), "POWER_OFF");
        if (!iRes.isMMICmdOK(_timeout))
            throw new Exception("POWER_OFF refused");
    }

    private void otaLog(String msg)
    {
        // Each line goes both to a shared static log string and to the Android log, tagged with
        // this object's _id.
        com.renmevio.awotaer.OTAer.otaLogs += TAG + "[" + _id + "] " + msg + "\n";
        android.util.Log.i(TAG, "[" + _id + "] " + msg);
    }
}
