/*
 * Small helpers for hex and version text, byte list conversion, rounding and address parsing.
 */
package com.jalbetix.ota.util;

import java.util.List;

public class Utils
{
    public static double round(double value)
    {
        // Rounds to two decimals, e.g. 1.236 becomes 124 / 100.0 = 1.24.
        return Math.round(value * 100) / 100.0;
    }

    public static String toHexString(byte[] bytes)
    {
        return toHexString(bytes, -1);
    }

    /**
     * The first len bytes as hex with a space between; len -1 takes all bytes.
     */
    public static String toHexString(byte[] bytes, int len)
    {
        if (bytes == null)
        {
            // A null array prints as an empty string instead of throwing.
            return "";
        }
        // Any negative len, or one past the end, takes the whole array.
        if (len < 0 || len > bytes.length)
        {
            len = bytes.length;
        }
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < len; n++)
        {
            if (n > 0)
            {
                sb.append(' ');
            }
            sb.append(toHex(bytes[n]));
        }
        return sb.toString();
    }

    public static String toHex(byte b)
    {
        // The mask makes -1 print as FF, not as a sign-extended value.
        return String.format("%02X", b & 0xFF);
    }

    /**
     * "AA:BB:CC:DD:EE:FF" gives 0xAABBCCDDEEFF.
     */
    public static long convertAddrToLong(String bd_addr)
    {
        // Any character left that is not hex makes parseLong throw NumberFormatException.
        return Long.parseLong(bd_addr.replace(":", ""), 16);
    }

    public static boolean isSame(byte[] a, byte[] b)
    {
        return java.util.Arrays.equals(a, b);
    }

    public static byte[] toArray(List<Byte> list)
    {
        byte[] ret = new byte[list.size()];
        for (int n = 0; n < ret.length; n++)
        {
            // Unboxing throws NullPointerException on a null element.
            ret[n] = list.get(n);
        }
        return ret;
    }

    public static void append(List<Byte> list, byte[] bytes)
    {
        for (byte b : bytes)
        {
            list.add(b);
        }
    }

    public static byte[] getReverseCopy(byte[] bytes)
    {
        byte[] ret = new byte[bytes.length];
        for (int n = 0; n < bytes.length; n++)
        {
            // Fills a new array, so the input is left unchanged.
            ret[n] = bytes[bytes.length - 1 - n];
        }
        return ret;
    }

    /**
     * The bytes as unsigned decimals joined by '.', e.g. 1.2.0.3.
     */
    public static String toVersionText(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
        {
            if (sb.length() > 0)
            {
                sb.append('.');
            }
            sb.append(b & 0xFF);
        }
        return sb.toString();
    }
}
