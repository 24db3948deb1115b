// Stand-in for the Facebook SDK's callback manager: routes an activity result to the login or share
// flow registered under its request code.
package com.facebook;

import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CallbackManager {

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> mCallbacks = new ConcurrentHashMap<>();

    public void registerCallback(int requestCode, Callback callback) {
        mCallbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = mCallbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
