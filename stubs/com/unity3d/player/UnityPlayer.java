// Stand-in for the Unity player: UnitySendMessage hands each message to whatever plays the engine
// (the installed MessageReceiver: the example or a test); with no receiver it is only logged.
package com.unity3d.player;

import android.util.Log;

public final class UnityPlayer {

    public interface MessageReceiver {
        void onMessage(String gameObject, String method, String message);
    }

    private static volatile MessageReceiver sReceiver;

    private UnityPlayer() {
    }

    public static void setMessageReceiver(MessageReceiver receiver) {
        sReceiver = receiver;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        MessageReceiver receiver = sReceiver;
        if (receiver != null) {
            receiver.onMessage(gameObject, method, message);
        } else {
            Log.i("Unity", gameObject + "." + method + "(" + message + ") has no receiver");
        }
    }
}
