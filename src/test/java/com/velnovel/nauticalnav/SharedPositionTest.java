/*
 * Builds the location JSON for a shared position, encrypts it with Encryptor, and decrypts it here
 * with AES/CBC/PKCS5Padding using the key and IV from Config. The test then checks the GeoJSON
 * Point feature and its properties. Coordinates come longitude first and are cut to six decimals,
 * not rounded. With a null key, encrypt returns null.
 */
package com.velnovel.nauticalnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SharedPositionTest extends RunningApp {

    @Test
    public void positionIsEncryptedWithTheConfiguredKeyAsAGeoJsonFeature() throws Exception {
        // Key and IV are 16 bytes each, the lengths that AES-128 and CBC need.
        Config.aesKey = "0123456789abcdef".getBytes();
        Config.aesIv = "fedcba9876543210".getBytes();
        Prefs.tagName = "Osprey";
        Prefs.userLocRowKey = "row-7";
        UserLocation location = new UserLocation();
        location.latitude = 41.5234567;
        location.longitude = -122.4194159;
        location.speed = 2.5;
        location.bearing = 270;
        location.timestamp = 1765000000000L;

        byte[] sent = Encryptor.encrypt(MarineApiClient.buildLocationJson(location));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Config.aesKey, "AES"), new IvParameterSpec(Config.aesIv));
        JSONObject feature = new JSONObject(new String(cipher.doFinal(sent), "UTF-8"));

        assertEquals("Point", feature.getJSONObject("geometry").getString("type"));
        // Cut to six decimals: -122.4194159 becomes -122.419415, where rounding would give
        // -122.419416; 41.5234567 becomes 41.523456, not 41.523457.
        assertEquals(-122.419415, feature.getJSONObject("geometry").getJSONArray("coordinates").getDouble(0), 0);
        assertEquals(41.523456, feature.getJSONObject("geometry").getJSONArray("coordinates").getDouble(1), 0);
        JSONObject properties = feature.getJSONObject("properties");
        assertEquals(1765000000000L, properties.getLong("ts"));
        assertEquals("Osprey", properties.getString("tagname"));
        assertEquals("row-7", properties.getString("userLocRowKey"));
        assertEquals(270, properties.getDouble("bearing"), 0);

        Config.aesKey = null;
        assertNull(Encryptor.encrypt("{}"));
    }
}
