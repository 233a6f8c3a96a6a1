package com.cyvolix.chorus.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi state and address helpers. A Chorus ID is the last part of a host's IPv4 address.
 */
public class NetworkUtils {

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isWifiEnabled(Context context) {
        return getWifiManager(context).isWifiEnabled();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * This device's Wi-Fi IPv4 address, such as "192.168.1.5", or "error" when there is none.
     */
    public static String getIpAddress(Context context) {
        try {
            // The int is little-endian, so its lowest byte is the first part of the address.
            int ip = getWifiManager(context).getConnectionInfo().getIpAddress();
            if (ip == 0) return "error";
            return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
        } catch (Exception e) {
            return "error";
        }
    }

    /**
     * This device's Chorus ID, the last part of its address ("5" for 192.168.1.5).
     */
    public static String getChorusHostId(Context context) {
        String ip = getIpAddress(context);
        return ip.substring(ip.lastIndexOf('.') + 1);
    }

    /**
     * The address of host id on this device's subnet (192.168.1.5 and 7 give "192.168.1.7").
     */
    public static String getChorusHostId(Context context, int id) {
        String ip = getIpAddress(context);
        return ip.substring(0, ip.lastIndexOf('.') + 1) + id;
    }
}
