package com.jalbetix.ota.util;

import java.util.zip.CRC32;

public class Crc32
{
    /**
     * The low 16 bits of the standard CRC-32.
     */
    public static short crc32_LSB16(byte[] bytes)
    {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        // "123456789" has CRC-32 0xCBF43926, so this gives 0x3926.
        return (short) crc.getValue();
    }
}
