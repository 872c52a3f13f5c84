/*
 * Downloads the URL given as the first execute argument on AsyncTask's background thread and
 * delivers the bytes to the callback on the main thread. doInBackground opens an HttpURLConnection
 * with fixed timeouts and any extra headers, then copies the response with readStream. Any
 * exception leaves the result null, and onPostExecute forwards that result to the callback, null
 * included.
 */
package com.velnovel.nauticalnav;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Downloads a URL on a background thread and hands the bytes to the callback, or null when the
 * download failed.
 */
class ByteDownloadTask extends AsyncTask<String, String, byte[]> {
    /**
     * Both timeouts are in milliseconds, so a stalled connect or read fails after 12 seconds and
     * gives a null result.
     */
    int connectTimeoutMs = 12000;
    int readTimeoutMs = 12000;
    ByteCallback callback;
    /**
     * Optional; when null, no extra headers are sent.
     */
    Map<String, String> requestHeaders;

    public ByteDownloadTask(ByteCallback callback){
        this.callback = callback;
    }

    public ByteDownloadTask(ByteCallback callback, Map<String, String> requestHeaders){
        this(callback);
        this.requestHeaders = requestHeaders;
    }

    /**
     * Copies the stream in 4096-byte chunks until read reports the end of the stream with -1, then
     * returns everything read as one array.
     */
    private byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while(true) {
            int readBytes = inputStream.read(buffer, 0, buffer.length);
            if (readBytes <= 0)
                break;
            output.write(buffer, 0, readBytes);
        }
        return output.toByteArray();
    }

    @Override
    protected void onPostExecute(byte[] bytes) {
        super.onPostExecute(bytes);
        // A null result means the download failed; the callback still runs, so callers can release
        // what they hold.
        if(callback != null){
            callback.onBytesReceived(bytes);
        }
    }

    @Override
    protected byte[] doInBackground(String... strings) {
        byte[] bytes = null;
        HttpURLConnection connection = null;
        try {
            // Only the first argument is used; calling execute with no arguments throws inside the
            // try and yields null.
            URL url = new URL(strings[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);

            if(requestHeaders != null) {
                for(String headerKey : requestHeaders.keySet()) {
                    connection.setRequestProperty(headerKey, requestHeaders.get(headerKey));
                }
            }

            // HttpURLConnection throws here for HTTP error statuses (400 and up), so those
            // responses also end as null.
            InputStream in = new BufferedInputStream(connection.getInputStream());
            bytes = readStream(in);
        } catch (Exception e) {
            // failed downloads return null
        }
        finally {
            if(connection != null){
                // Runs on success and on failure, releasing the connection once the body has been
                // copied into memory.
                connection.disconnect();
            }
        }
        return bytes;
    }
}
