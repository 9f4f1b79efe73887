package com.jalbetix.ota.util;

/**
 * The chip number stands in the high 16 bits of an MCU version, e.g. 0x02671111 for a 267.
 */
public class VersionCheckUtil
{
    public static boolean is279(int mcu_version)
    {
        // >>> keeps the result positive when the top bit is set. 0x02790100 gives 0x0279.
        return (mcu_version >>> 16) == 0x0279;
    }

    public static boolean is281(int mcu_version)
    {
        return (mcu_version >>> 16) == 0x0281;
    }
}
