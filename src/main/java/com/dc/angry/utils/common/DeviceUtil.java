/*
 * Collects device identity and environment data. The DC device id, its type and a random UUID are
 * kept in PreferManager's device store. getUUID creates and stores the UUID on first use, and
 * getCachedUUID then holds it in a volatile field. getMacAddress and the NetworkUtils calls read
 * live interfaces, and packetDeviceInfo gathers all of this, with Build and locale values, into
 * one fastjson JSONObject.
 */
package com.dc.angry.utils.common;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.utils.sp.PreferManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

public final class DeviceUtil {

    private static final String KEY_DEVICE_ID = "DCDeviceId";
    private static final String KEY_DEVICE_ID_TYPE = "DCDeviceIdType";
    private static final String KEY_UUID = "DCUUID";

    /**
     * Filled by getCachedUUID. Two threads may both see null and both call getUUID, but that
     * method is synchronized, so they never create UUIDs at the same moment.
     */
    private static volatile String sCachedUUID;

    private DeviceUtil() {
    }

    public static String readAssets(Context ctx, String fileName) {
        try (InputStream in = ctx.getAssets().open(fileName)) {
            // readInputStreamToBytes also closes the stream; try-with-resources then closes it
            // again, which Closeable allows as a no-op.
            return new String(FileIOUtils.readInputStreamToBytes(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any IOException, including a missing asset, is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The DC device id: the old SDK's, moved over by MigrateDataHelper, or the one the user center
     * assigns at login. "" before either, which BigDataMonitorService reads as "no device id yet".
     */
    public static synchronized String getDeviceId() {
        return PreferManager.useDevice().get(KEY_DEVICE_ID, "");
    }

    /**
     * Both writes happen under the class lock, so getDeviceId, which takes the same lock, runs
     * before or after the pair, never between them.
     */
    public static synchronized void cacheDeviceId(String deviceId, String deviceType) {
        PreferManager.useDevice().set(KEY_DEVICE_ID, deviceId);
        PreferManager.useDevice().set(KEY_DEVICE_ID_TYPE, deviceType);
    }

    /**
     * Hardware address of wlan0, else of the first interface that has one; "" when none is readable.
     */
    public static String getMacAddress() {
        byte[] mac = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = ni.getHardwareAddress();
                if (hw == null || hw.length == 0) continue;
                // The first address found is kept until wlan0 turns up, and wlan0 then wins. With
                // eth0 listed before wlan0, wlan0's bytes are returned; with no wlan0, the first
                // interface that has an address is used.
                if (mac == null || "wlan0".equals(ni.getName())) mac = hw;
            }
        } catch (SocketException e) {
            // A failure while listing is only printed; mac keeps whatever was found before it,
            // possibly nothing, and the method carries on.
            e.printStackTrace();
        }
        if (mac == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            // Each byte becomes two lowercase hex digits, with negative bytes printed unsigned, so
            // the bytes {2, -1} give "02:ff".
            sb.append(sb.length() == 0 ? "" : ":").append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }

    public static synchronized String getUUID() {
        String uuid = PreferManager.useDevice().get(KEY_UUID, "");
        // Empty means no UUID is stored yet, so a random one is made and saved; later calls read
        // that saved value back.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            PreferManager.useDevice().set(KEY_UUID, uuid);
        }
        return uuid;
    }

    public static String getCachedUUID() {
        String uuid = sCachedUUID;
        if (uuid == null) {
            sCachedUUID = uuid = getUUID();
        }
        return uuid;
    }

    /**
     * Every call reads all values afresh, and getUUID may create and store the UUID as a side
     * effect.
     */
    public static JSONObject packetDeviceInfo() {
        JSONObject info = new JSONObject();
        info.put("device_id", getDeviceId());
        info.put("device_type", PreferManager.useDevice().get(KEY_DEVICE_ID_TYPE, ""));
        info.put("uuid", getUUID());
        info.put("mac", getMacAddress());
        info.put("brand", Build.BRAND);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("os", "Android");
        info.put("os_version", Build.VERSION.RELEASE);
        // sdk_int goes in as a number, while the other entries are strings.
        info.put("sdk_int", Build.VERSION.SDK_INT);
        info.put("language", Locale.getDefault().toString());
        // true selects IPv4; the value is "" when no such address exists.
        info.put("ip", NetworkUtils.getIPAddress(true));
        // name() gives the enum constant's text, for example NETWORK_WIFI or NETWORK_NO.
        info.put("net_type", NetworkUtils.getNetworkType().name());
        return info;
    }
}
