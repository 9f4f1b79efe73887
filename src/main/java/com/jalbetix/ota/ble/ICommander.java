package com.jalbetix.ota.ble;

/**
 * Writes to one earbud's link and sets its connection priority.
 */
public interface ICommander {
    boolean write(byte[] data, String description, int cid) throws Exception;

    void requestConnectionPriority_BALANCED();

    void requestConnectionPriority_HIGH();

    void requestConnectionPriority_LOW_POWER();
}
