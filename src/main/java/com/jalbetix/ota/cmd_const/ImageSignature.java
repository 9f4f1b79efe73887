/*
 * Matches an image to its name by the two-byte signature in its header, and tells code headers
 * from data headers by their four-byte magic. The table pairs names with signature bytes in file
 * order, and both lookups walk it from the top.
 */
package com.jalbetix.ota.cmd_const;

import com.jalbetix.ota.enum_struct.FileSystemTable.FileElement;
import com.jalbetix.ota.enum_struct.FileSystemTable.ImageName;
import com.jalbetix.ota.util.BitConverter;

/**
 * Header magics and the two-byte image signatures, in file order.
 */
public class ImageSignature {
    /** "PXAT", read as a little-endian int */
    public static final int CODE_IMAGE = 0x54415850;
    /** "PXAD", read as a little-endian int */
    public static final int DATA_IMAGE = 0x44415850;

    public static final byte[] MCU_Code = {'M', 'C'};
    public static final byte[] AP_Code = {'A', 'C'};
    public static final byte[] AP_Parameter = {'A', 'P'};

    /**
     * Each row is {ImageName, signature bytes}; the lookups cast by position, so every row must
     * keep that shape.
     */
    private static final Object[][] SIGNATURES = {
            {ImageName.MCU_CODE, MCU_Code},
            {ImageName.DSP_CODE, new byte[]{'D', 'C'}},
            {ImageName.DHA_CODE, new byte[]{'H', 'C'}},
            {ImageName.DSP1_DYNAMIC_CODE, new byte[]{'Y', 'C'}},
            {ImageName.AP_Code, AP_Code},
            {ImageName.AP_Parameter, AP_Parameter},
            {ImageName.AUDIO_DATA, new byte[]{'A', 'D'}},
            {ImageName.MP_DATA, new byte[]{'M', 'D'}},
            {ImageName.CUST_DEFAULT, new byte[]{'C', 'D'}},
            {ImageName.DSP_PARAM, new byte[]{'D', 'P'}},
            {ImageName.ANC_Parameter, new byte[]{'N', 'P'}},
            {ImageName.HA_Parameter, new byte[]{'H', 'P'}},
    };

    public static boolean isCodeImage(int signature) {
        return signature == CODE_IMAGE;
    }

    public static boolean isDataImage(int signature) {
        return signature == DATA_IMAGE;
    }

    public static ImageName getImageName(short image_signature) {
        for (Object[] sig : SIGNATURES) {
            // The bytes are read little-endian, so 'M','C' matches 0x434D; the first matching row
            // wins.
            if (BitConverter.ToInt16((byte[]) sig[1], 0) == image_signature) {
                return (ImageName) sig[0];
            }
        }
        return ImageName.UNKNOW;
    }

    /**
     * The signature bytes of the element's image, or null for a name without one.
     */
    public static byte[] getImageSignature(FileElement element) {
        for (Object[] sig : SIGNATURES) {
            // Compared by enum identity; the array returned is the table's own, not a copy.
            if (sig[0] == element.name) {
                return (byte[]) sig[1];
            }
        }
        return null;
    }
}
