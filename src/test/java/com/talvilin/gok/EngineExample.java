/*
 * Runs one scripted session and prints both directions. A gateway stub on its default port runs
 * for the whole session. The Unity receiver prints and stores each message, and waitFor scans the
 * stored messages by regular expression while idling the main looper. send wraps every bridge call
 * and prints its value and error. ref reads the reference out of a value, so later steps chain on
 * services and tasks obtained earlier.
 */
package com.talvilin.gok;

import static org.junit.Assert.fail;

import android.os.Looper;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.dc.stub.gateway.GatewayStubServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Plays the engine's part against the real activity and bridge: prints every call the engine
 * makes and every message Unity would receive. Run with {@code mvn -B test -Dtest=EngineExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

    private final List<String> mReceived = new CopyOnWriteArrayList<>();
    private PlatformBridge mBridge;

    @Test
    public void playTheEngine() throws Exception {
        GatewayStubServer gateway = GatewayStubServer.start(GatewayStubServer.DEFAULT_PORT);
        try {
            UnityPlayer.setMessageReceiver((gameObject, method, message) -> {
                System.out.println("engine <- " + gameObject + "." + method + "(" + message + ")");
                mReceived.add(message);
            });
            SDKInterface activity = Robolectric.buildActivity(SDKInterface.class).setup().get();
            mBridge = activity.getBridge();

            System.out.println("engine -> UnityCallMethod(init:7:x)");
            activity.UnityCallMethod("init:7:x");

            long device = ref(send(-1, "getService", "\"DeviceService\""));
            send(device, "getDeviceOs");

            long notify = ref(send(-1, "getService", "\"NotifyService\""));
            send(notify, "observe", "{\"ref\":100}");

            long login = ref(send(-1, "getServiceWithExtra", "\"LoginService\"", "\"device\""));
            // The device login task is awaited under callback ref 101. The pattern accepts
            // onSuccess or onError, so the session goes on whatever the login outcome.
            long task = ref(send(login, "login"));
            send(task, "await", "{\"ref\":101}");
            waitFor("\"ref\":101,\"fn\":\"on(Success|Error)\"");

            System.out.println("engine: back key");
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            waitFor("app_key_event");

            System.out.println("engine -> unRef(" + task + ")");
            mBridge.unRef(task);
            // Awaiting the task after unRef prints the error a released reference gives.
            send(task, "await", "{\"ref\":102}");
        } finally {
            // Clears the receiver and stops the gateway even when a step throws.
            UnityPlayer.setMessageReceiver(null);
            gateway.stop();
        }
    }

    private String[] send(long ref, String fn, String... args) {
        String[] result = mBridge.invoke(ref, fn, args);
        // The stack is dropped from a failure's error JSON to keep the printed line short. A
        // success leaves the error blank.
        String error = result[1].isEmpty() ? "" : JSON.parseObject(result[1]).fluentRemove("stack").toJSONString();
        System.out.println("engine -> invoke(" + ref + ", " + fn + ", " + Arrays.toString(args) + ") = [" + result[0] + ", " + error + "]");
        return result;
    }

    /**
     * Does not check the error slot first, so a failed call shows up only in send's printout.
     */
    private static long ref(String[] result) {
        return JSON.parseObject(result[0]).getLongValue("ref");
    }

    private void waitFor(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        // Up to 500 rounds of idling the main looper and sleeping 20 ms. find matches the pattern
        // anywhere inside a message.
        for (int i = 0; i < 500; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            for (String message : mReceived) {
                if (pattern.matcher(message).find()) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("engine got no " + regex);
    }
}
