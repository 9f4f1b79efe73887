package com.jalbetix.ota.util;

/**
 * CRC-16/CCITT-FALSE: poly 0x1021, init 0xFFFF, no reflection, no final xor.
 */
public class Crc16
{
    public static short ComputeCRC16(byte[] bytes)
    {
        int crc = 0xFFFF;
        for (byte b : bytes)
        {
            crc ^= (b & 0xFF) << 8;
            for (int n = 0; n < 8; n++)
            {
                // The int grows past 16 bits, but only bit 15 is tested and only the low 16 bits
                // survive the cast.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return (short) crc;
    }
}
