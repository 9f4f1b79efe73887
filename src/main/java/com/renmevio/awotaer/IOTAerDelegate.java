/*
 * Callback contract for one firmware update run. The error constants are the codes passed to
 * onFailed, and progress arrives as a fraction of the total image bytes sent so far.
 */
package com.renmevio.awotaer;

public interface IOTAerDelegate {

    int ERROR_FAILED_READ_IMAGE_BUFF = 0x01;
    int ERROR_FAILED_MALFORMED_IMAGE_BUFF = 0x02;
    int ERROR_FAILED_WRITING_TO_DEVICE = 0x03;
    int ERROR_FAILED_UNKNOWN = 0xFF;
    int ERROR_FORCED_DISCONNECT = 0x05;
    int ERROR_GRS_DISCONNECT = 0x06;
    int ERROR_SCAN_FAILED = 0x07;

    void onComplete();
    void onProgressUpdate(float _progress);
    /**
     * _filePos carries the rounded percentage the run had reached when it failed.
     */
    void onFailed(int _filePos, int _errorCode, String _logs);
    void onWrite(byte[] _byteWritten, int lengthWritten);

    void onRequestConnectionPriorityHigh();
    void onRequestConnectionPriorityBalanced();
    void onRequestConnectionPriorityLowPower();
}
