package com.velnovel.nauticalnav;

/**
 * Receives response bytes, or null when the request failed.
 */
public interface ByteCallback {
    void onBytesReceived(byte[] bytes);
}
