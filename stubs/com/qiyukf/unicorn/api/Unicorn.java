// Stand-in for the Qiyu customer-service SDK and its server, kept local: config starts a new session
// and keeps its options, the user is stored (a different user while one is still logged in fails with
// 702 until logout), opening the service window is recorded (getOpenedSource) and reads all messages,
// and the unread count is 0 until messages arrive through receiveMessages (the server's part, played
// by a test).
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.text.TextUtils;

import com.qiyukf.nimlib.sdk.RequestCallback;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Unicorn {

    private static final List<UnreadCountChangeListener> sListeners = new CopyOnWriteArrayList<>();
    private static volatile boolean sInit;
    private static volatile YSFOptions sOptions;
    private static volatile YSFUserInfo sUserInfo;
    private static volatile Locale sLocale;
    private static volatile ConsultSource sOpenedSource;
    private static volatile int sUnreadCount;

    private Unicorn() {
    }

    public static boolean config(Context context, String appKey, YSFOptions options, UnicornImageLoader imageLoader) {
        if (TextUtils.isEmpty(appKey)) {
            return false;
        }
        sOptions = options;
        sUserInfo = null;
        sOpenedSource = null;
        sUnreadCount = 0;
        sListeners.clear();
        return true;
    }

    public static YSFOptions getOptions() {
        return sOptions;
    }

    public static void initSdk() {
        sInit = true;
    }

    public static boolean isInit() {
        return sInit;
    }

    public static boolean setUserInfo(YSFUserInfo userInfo, RequestCallback<Void> callback) {
        YSFUserInfo current = sUserInfo;
        if (current != null && !TextUtils.equals(current.userId, userInfo.userId)) {
            callback.onFailed(702);
            return false;
        }
        sUserInfo = userInfo;
        callback.onSuccess(null);
        return true;
    }

    public static YSFUserInfo getUserInfo() {
        return sUserInfo;
    }

    public static void logout() {
        sUserInfo = null;
        setUnreadCount(0);
    }

    public static void setLocalLanguage(String language, String country) {
        sLocale = new Locale(language, country);
    }

    public static Locale getLocale() {
        return sLocale;
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        sOpenedSource = source;
        setUnreadCount(0);
    }

    public static ConsultSource getOpenedSource() {
        return sOpenedSource;
    }

    public static void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean register) {
        if (register) {
            sListeners.add(listener);
        } else {
            sListeners.remove(listener);
        }
    }

    public static int getUnreadCount() {
        return sUnreadCount;
    }

    public static synchronized void receiveMessages(int count) {
        setUnreadCount(sUnreadCount + count);
    }

    private static synchronized void setUnreadCount(int count) {
        if (count == sUnreadCount) {
            return;
        }
        sUnreadCount = count;
        for (UnreadCountChangeListener listener : sListeners) {
            listener.onUnreadCountChange(count);
        }
    }
}
