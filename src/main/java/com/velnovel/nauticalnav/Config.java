package com.velnovel.nauticalnav;

/**
 * Configuration settings.
 */
public class Config
{
    public static String serverDomain;
    public static byte[] aesKey;
    public static byte[] aesIv;
    public static boolean analyticsEnabled = true;
    public static boolean loggingEnabled = true;
    public static boolean adsEnabled = true;
    public static boolean isDebug = false;
    public static int retryCount = 0;

    public static int buoyRefreshSeconds = 60;

    // Minimum seconds between user location and buoy updates
    public static int locationRefreshSeconds = 30;

    // Refresh data after the user moves a minimum of 500 meters
    public static int minMoveMeters = 500;

    public static int cacheSeconds = 60;

    public static int requestTimeoutMs = 3000;

    public static int maxTileCount = 100;

    // Minimum time in seconds before user submits their location to the API
    public static int submitIntervalSeconds = 60;

    public static int submitMinDistanceMeters = 500;

    // Seconds between refreshes of a layer's image timestamps
    public static int timestampRefreshSeconds = 300;

    // Weather alerts and observations refresh after 10 minutes, or after a move of 500 meters
    public static int alertRefreshSeconds = 600;
    public static int alertMinMoveMeters = 500;
    public static int obsRefreshSeconds = 600;
    public static int obsMinMoveMeters = 500;

    public static String wifiAddress = NetworkInfo2.macAddress("wlan0");
    public static String ethernetAddress = NetworkInfo2.macAddress("eth0");
    public static String ipv4AddressHex = NetworkInfo2.hexAddress(true);
    public static String ipv6AddressHex = NetworkInfo2.hexAddress(false);
}
