package com.jalbetix.ota.jalbetix_ble_util;

public interface BLEConnStateListener {
    //connect fail
    void onGRSConnectFail(Exception e);

    //connect success
    void onGRSConnected();

    //connection losted
    void onBLEDisconnected(int id);

    /**
     * Reports a scan failure with a text description rather than an exception, unlike
     * onGRSConnectFail.
     */
    void onScanFail(String info);
}
