/*
 * A Unity player activity that hands every lifecycle, activity-result, permission and key callback
 * to one PlatformBridge after the superclass has run its own handling; key events are the
 * exception, reaching the bridge first. It also carries a text command channel with Unity:
 * UnityCallMethod parses "method:optID:param" strings, and replies go out through CallUnityMethod
 * to the "__sdk_go" object. The only handled command, "init", answers with the device language and
 * a device id. That id joins the Android id (or serial) with the Wi-Fi MAC, and falls back to a
 * UUID kept in SharedPreferences.
 */
package com.talvilin.gok;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Locale;
import java.util.UUID;

public class SDKInterface extends UnityPlayerActivity {

    /**
     * Created with the activity, so the bridge already exists when onCreate calls init.
     */
    private final PlatformBridge mBridge = new PlatformBridge();

    public PlatformBridge getBridge() {
        return mBridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs after the superclass has built the activity and before onStart, so init precedes
        // every other forwarded callback.
        mBridge.init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mBridge.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mBridge.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBridge.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBridge.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mBridge.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBridge.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mBridge.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mBridge.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The bridge sees the key first, but its result is ignored; the superclass alone decides
        // whether the event is consumed.
        mBridge.onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        mBridge.onKeyUp(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // A true result from the bridge consumes the back press; only a false result lets the
        // default behaviour run.
        if (!mBridge.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public void CallUnityMethod(String method, long optID, String param)
    {
        // For example, "init", 7 and "en:abc_02:00" give "init:7:en:abc_02:00"; param may itself
        // hold colons because only the first two separate fields.
        String value = method + ":" + optID + ":" + param;
        UnityPlayer.UnitySendMessage("__sdk_go", "__SDKCallFunc", value);
    }

    // Command format: "method[:optID:param]"
    public void UnityCallMethod(String cmd)
    {
        String method;
        long optID = 0;
        String param;
        // For example, "init" yields method "init" with optID 0. "init:7:x" yields optID 7 and
        // param "x". "init:7" has no second colon, so optID stays 0. A non-numeric optID makes
        // Long.parseLong throw NumberFormatException.
        int pos = cmd.indexOf(':');
        if (pos < 0) {
            method = cmd;
        } else {
            method = cmd.substring(0, pos);
            int optIdStart = ++pos;
            pos = cmd.indexOf(':', pos);
            if (pos >= 0) {
                optID = Long.parseLong(cmd.substring(optIdStart, pos));
                param = cmd.substring(++pos);
            }
        }

        switch (method) {
            case "init":
                String lang;
                // From API 24 the first entry of the user's locale list is used; older versions
                // read the default locale.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    lang = LocaleList.getDefault().get(0).getLanguage();
                } else {
                    lang = Locale.getDefault().getLanguage();
                }

                String singleId = getSingleId();

                CallUnityMethod("init", optID, lang + ":" + singleId);
                break;
            // Any other method name is ignored without a reply.
            default:break;
        }
    }

    public String getSingleId() {
        String androidId = getAndroidId();
        if (androidId == null) {
            androidId = getSerialNumber();
        }
        String mac = getMac();
        // If only one part is null, concatenation writes "null", for example "abc_null".
        if (androidId == null && mac == null) {
            return makeNewUUid();
        }
        return androidId + "_" + mac;
    }

    public String getAndroidId() {
        return Settings.System.getString(getContentResolver(), "android_id");
    }

    public String getSerialNumber() {
        return Build.SERIAL;
    }

    public String getMac() {
        return ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
    }

    public String makeNewUUid() {
        // The UUID lives in the private "uuid" preferences file, so the same value comes back on
        // later launches.
        SharedPreferences prefs = getSharedPreferences("uuid", Context.MODE_PRIVATE);
        String uuid = null;
        if (prefs != null) {
            uuid = prefs.getString("uuid", "");
        }
        // The "" default makes a missing key count as empty, which triggers generation; commit
        // writes synchronously before the value is returned.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    public String __getIMEI() {
        return "";
    }

}
