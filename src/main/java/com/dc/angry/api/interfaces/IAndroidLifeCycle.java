package com.dc.angry.api.interfaces;

import android.os.Bundle;

import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.arch.action.Action1;

/**
 * Host lifecycle events. A listener registered for a Type receives the arguments passed to
 * dispatch for that Type.
 */
public interface IAndroidLifeCycle {

    void register(Type type, Action1<Object[]> listener);

    void unregister(Type type, Action1<Object[]> listener);

    void dispatch(Type type, Object... args);

    /**
     * Fed by OnCreate; the Bundle is the saved state, or null.
     */
    IEvent<Bundle> getOnCreate();

    IEmptyEvent getOnApplicationCreate();

    IEvent<Boolean> getOnAgreeProtocol();

    interface IEvent<T> {
        void subscribe(Action1<T> listener);
    }

    interface IEmptyEvent {
        void subscribe(Action0 listener);
    }

    /**
     * Arguments by type: OnNewIntent (Intent); OnKeyDown, OnKeyUp (int keyCode, KeyEvent);
     * OnActivityResult (int requestCode, int resultCode, Intent);
     * onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults);
     * the others none.
     */
    enum Type {
        OnApplicationCreate,
        OnCreate,
        OnStart,
        OnResume,
        OnPause,
        OnRestart,
        OnStop,
        OnDestroy,
        OnNewIntent,
        OnKeyDown,
        OnKeyUp,
        OnActivityResult,
        onRequestPermissionsResult
    }
}
