/*
 * Connects the SDK bridge to a Unity game. Each call toward the engine is packed into an
 * insertion-ordered JSON object holding the ref id, the function name and the argument array, then
 * sent to the Unity object "__sdk_go" through UnitySendMessage. init registers this engine
 * platform before the base class initialises, and after release any further invoke is dropped.
 */
package com.talvilin.gok;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.abs.AbsPlatformBridge;
import com.dc.angry.api.interfaces.platform.IEnginePlatform;
import com.unity3d.player.UnityPlayer;

public class PlatformBridge extends AbsPlatformBridge {

    private final UnityEnginePlatform mEnginePlatform = new UnityEnginePlatform();

    @Override
    public void init(Activity activity) {
        setEnginePlatform(mEnginePlatform);
        super.init(activity);
    }

    @Override
    protected IEnginePlatform getEnginePlatform() {
        return mEnginePlatform;
    }

    private static class UnityEnginePlatform implements IEnginePlatform {
        private volatile boolean mReleased;

        @Override
        public void invoke(long refId, String fnName, String[] args) {
            if (mReleased) {
                return;
            }
            JSONObject message = new JSONObject(true);
            message.put("ref", refId);
            message.put("fn", fnName);
            message.put("args", args);
            UnityPlayer.UnitySendMessage("__sdk_go", "__SDKBridgeCall", message.toJSONString());
        }

        @Override
        public void release() {
            mReleased = true;
        }
    }
}
