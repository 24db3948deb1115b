// Stand-in for the AIHelp (ELva) customer-service SDK: it opens no chat screen; each call is
// recorded in order, readable through getCalls() as "method[arg, ...]".
package com.ljoy.chatbot.sdk;

import android.app.Activity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ELvaChatServiceSdk {

    private static final List<String> sCalls = new CopyOnWriteArrayList<>();

    private ELvaChatServiceSdk() {
    }

    /**
     * Unlike the SDK, this stub ignores the activity and does not record it.
     */
    public static void init(Activity activity, String appKey, String domain, String appId) {
        record("init", appKey, domain, appId);
    }

    public static void showElva(String playerName, String playerUid, String serverId, String showConversationFlag,
                                HashMap<String, Object> config) {
        record("showElva", playerName, playerUid, serverId, showConversationFlag, config);
    }

    public static void showConversation(String playerUid, String serverId, HashMap<String, Object> config) {
        record("showConversation", playerUid, serverId, config);
    }

    public static void setName(String name) {
        record("setName", name);
    }

    public static void setSDKLanguage(String language) {
        record("setSDKLanguage", language);
    }

    public static List<String> getCalls() {
        return sCalls;
    }

    private static void record(String method, Object... args) {
        // Arguments are joined through Arrays.asList, so setName(null) records setName[null].
        sCalls.add(method + Arrays.asList(args));
    }
}
