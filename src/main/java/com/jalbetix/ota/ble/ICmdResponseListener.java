package com.jalbetix.ota.ble;

/**
 * Receives the bytes that an earbud notifies.
 */
public interface ICmdResponseListener {
    void onBleDataReceived(byte[] data);
}
