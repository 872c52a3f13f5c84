/*
 * Sends a POST from AsyncTask's background thread and passes the response to the callback on the
 * main thread. doInBackground sets the method and output mode, applies the optional headers,
 * writes the optional body, and then reads the response with readStream. Any exception, including
 * an HTTP error status, leaves the result null, and onPostExecute still passes that result to the
 * callback. The three constructors chain, and each one adds one optional piece: first headers,
 * then a body.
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
 * Sends a POST and passes the response bytes to the callback. Like ByteDownloadTask, it calls
 * back with null on failure.
 */
public class BytePostTask extends AsyncTask<String, String, byte[]> {
    int connectTimeoutMs = 12000;
    int readTimeoutMs = 12000;
    ByteCallback callback;
    Map<String, String> requestHeaders;
    byte[] requestBody;

    public BytePostTask(ByteCallback callback){
        this.callback = callback;
    }

    public BytePostTask(ByteCallback callback, Map<String, String> requestHeaders){
        this(callback);
        this.requestHeaders = requestHeaders;
    }

    /**
     * Headers may be null here, and they are then skipped.
     */
    public BytePostTask(ByteCallback callback, Map<String, String> requestHeaders, byte[] requestBody){
        this(callback, requestHeaders);
        this.requestBody = requestBody;
    }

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
        if(callback != null){
            callback.onBytesReceived(bytes);
        }
    }

    @Override
    protected byte[] doInBackground(String... strings) {
        byte[] bytes = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(strings[0]);
            connection = (HttpURLConnection) url.openConnection();
            // The method and output mode must be set before the output stream is opened below,
            // because HttpURLConnection rejects these changes once it is connected.
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setDoOutput(true);

            // Headers are applied before the body is written, because request properties can't be
            // set after the connection is made.
            if(requestHeaders != null) {
                for(String headerKey : requestHeaders.keySet()) {
                    connection.setRequestProperty(headerKey, requestHeaders.get(headerKey));
                }
            }

            // With no body nothing is written, and the request is sent when getInputStream
            // connects below.
            if(requestBody != null){
                connection.getOutputStream().write(requestBody);
            }

            InputStream in = new BufferedInputStream(connection.getInputStream());
            bytes = readStream(in);
        } catch (Exception e) {
            // The message goes to standard output and bytes stays null, so the callback receives
            // null.
            System.out.println(e.getMessage());
        }
        finally {
            if(connection != null){
                connection.disconnect();
            }
        }
        return bytes;
    }
}
