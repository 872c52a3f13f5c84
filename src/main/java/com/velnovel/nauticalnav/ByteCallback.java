package com.velnovel.nauticalnav;

/**
 * Receives response bytes. BytePostTask may pass null; ByteDownloadTask never does.
 */
public interface ByteCallback {
    void onBytesReceived(byte[] bytes);
}
