/*
 * Reports network state for the app Context from Utils. getIPAddress walks the live interfaces for
 * the first suitable address, while isConnected and getNetworkType read the active network from
 * ConnectivityManager. getNetworkType maps the connection type, and for mobile the radio subtype,
 * onto NetworkType. It returns NETWORK_NO when no network is active or available.
 */
package com.dc.angry.utils.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

public final class NetworkUtils {

    /**
     * NETWORK_UNKNOWN means an active network whose type or subtype is not listed below;
     * NETWORK_NO means there is none.
     */
    public enum NetworkType {
        NETWORK_ETHERNET,
        NETWORK_WIFI,
        NETWORK_4G,
        NETWORK_3G,
        NETWORK_2G,
        NETWORK_UNKNOWN,
        NETWORK_NO
    }

    private NetworkUtils() {
    }

    /**
     * @return the first non-loopback address of an interface that is up, or "" when there is none
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Keeps only addresses of the requested family: with useIPv4 true an IPv6
                    // address is skipped, and with false an IPv4 one is.
                    if (address.isLoopbackAddress() || (address instanceof Inet4Address) != useIPv4) continue;
                    String host = address.getHostAddress();
                    // The first match ends the search, so when several interfaces are up, the
                    // result depends on enumeration order.
                    if (useIPv4) return host;
                    int scope = host.indexOf('%');
                    // IPv6 text drops the zone after %, so fe80::1%wlan0 becomes FE80::1.
                    return (scope < 0 ? host : host.substring(0, scope)).toUpperCase(Locale.US);
                }
            }
        } catch (SocketException e) {
            // On failure the search stops and "" is returned, the same as when nothing is found.
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isConnected() {
        NetworkInfo info = activeInfo();
        // Requires an active network that is fully connected, not one that is still connecting.
        return info != null && info.isConnected();
    }

    public static NetworkType getNetworkType() {
        NetworkInfo info = activeInfo();
        // A missing active network and one the system marks unavailable both give NETWORK_NO
        // before the type is looked at.
        if (info == null || !info.isAvailable()) {
            return NetworkType.NETWORK_NO;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.NETWORK_ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                // The mobile type alone does not tell 2G from 4G, so the radio subtype decides;
                // for example, NETWORK_TYPE_HSPA yields NETWORK_3G.
                return mobileType(info.getSubtype());
            default:
                return NetworkType.NETWORK_UNKNOWN;
        }
    }

    private static NetworkType mobileType(int subtype) {
        switch (subtype) {
            // For example, a subtype of NETWORK_TYPE_EDGE falls into this group and yields
            // NETWORK_2G.
            case TelephonyManager.NETWORK_TYPE_GSM:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkType.NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NetworkType.NETWORK_3G;
            // IWLAN counts as 4G here alongside LTE. Subtypes not listed, such as NETWORK_TYPE_NR,
            // fall through to NETWORK_UNKNOWN.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkType.NETWORK_4G;
            default:
                return NetworkType.NETWORK_UNKNOWN;
        }
    }

    /**
     * getActiveNetworkInfo and NetworkInfo are deprecated on newer API levels, and this annotation
     * silences those warnings.
     */
    @SuppressWarnings("deprecation")
    private static NetworkInfo activeInfo() {
        ConnectivityManager cm = (ConnectivityManager) Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager is treated as no active network, which callers read as not
        // connected or as NETWORK_NO.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
