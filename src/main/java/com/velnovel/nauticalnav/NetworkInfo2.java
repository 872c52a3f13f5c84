package com.velnovel.nauticalnav;

import java.net.InetAddress;
import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Reads this device's network addresses. Each method gives empty text where there is none.
 */
public class NetworkInfo2 {

    /**
     * The hardware address of the named interface, e.g. "02:00:00:00:00:00".
     */
    public static String macAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null) return "";
            StringBuilder builder = new StringBuilder();
            for (byte b : mac) {
                if (builder.length() > 0) builder.append(':');
                builder.append(String.format("%02X", b));
            }
            return builder.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * The first IPv4 (true) or IPv6 (false) address of a non-loopback interface, in hex.
     */
    public static String hexAddress(boolean ipv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isLoopback()) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if ((address instanceof Inet4Address) == ipv4) {
                        StringBuilder builder = new StringBuilder();
                        for (byte b : address.getAddress()) builder.append(String.format("%02X", b));
                        return builder.toString();
                    }
                }
            }
        } catch (Exception ex) {
            // no address
        }
        return "";
    }
}
