/*
 * Converts between ints or shorts and little-endian bytes, and formats bytes as dashed hex.
 */
package com.jalbetix.ota.util;

/**
 * Little-endian conversions, as .NET's BitConverter gives them.
 */
public class BitConverter
{
    public static byte[] GetBytes(int value)
    {
        // 0x01020304 gives 04 03 02 01; each cast keeps only the low 8 bits of the shifted value.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] GetBytes(short value)
    {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static short ToInt16(byte[] bytes, int index)
    {
        // {0x34, 0x12} gives 0x1234; the masks stop each byte's sign from spreading into the upper
        // bits.
        return (short) ((bytes[index] & 0xFF) | (bytes[index + 1] & 0xFF) << 8);
    }

    public static int ToInt32(byte[] bytes, int index)
    {
        return (bytes[index] & 0xFF) | (bytes[index + 1] & 0xFF) << 8 | (bytes[index + 2] & 0xFF) << 16 | (bytes[index + 3] & 0xFF) << 24;
    }

    /**
     * Two upper-case hex digits a byte with '-' between, e.g. 50-58-41-54.
     */
    public static String ToString(byte[] bytes)
    {
        return Utils.toHexString(bytes, -1).replace(' ', '-');
    }
}
