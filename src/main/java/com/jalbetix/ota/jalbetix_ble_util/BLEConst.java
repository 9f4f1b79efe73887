/*
 * Shared BLE constants: the MTU to request, two device slot ids, manufacturer ids matched in
 * advertising data, and the service characteristic UUIDs for the transfer channels.
 */
package com.jalbetix.ota.jalbetix_ble_util;

public class BLEConst {

    public static final int MTU_Size=247;

    /**
     * Two distinct ids, one for each device of a pair.
     */
    public static final int Device1=0;
    public static final int Device2=1;

    public static final int ManufacturerID =1628;//0x065C
    public static final int ManufacturerID_AW =2019;//0x07E3
    /**
     * The standard Bluetooth client characteristic configuration descriptor, which is written to
     * turn on notifications.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG="00002902-0000-1000-8000-00805f9b34fb";

    public static final String UUID_AW_TX="4157b511-d129-aeb5-859b-d547e30ffcb1";
    public static final String UUID_AW_RX="4157b512-d129-aeb5-859b-d547e30ffcb1";

    /**
     * An older pair of TX/RX UUIDs kept alongside the current ones.
     */
    public static final String UUID_AW_TX_OLD="0000b511-0000-1000-8000-00805f9b34fb";
    public static final String UUID_AW_RX_OLD="0000b512-0000-1000-8000-00805f9b34fb";


    public static final String UUID_AWCS_TX="4157b611-d129-aeb5-859b-d547e30ffcb1";
    public static final String UUID_AWCS_RX="4157b612-d129-aeb5-859b-d547e30ffcb1";
}
