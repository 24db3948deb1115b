/*
 * Bridges an engine-facing platform layer to the Android and cross services. Activity callbacks
 * become lifecycle events dispatched through the Android service, while cross-calls and handle
 * releases go to the cross service. Both services are looked up when the object is built, and the
 * private getters look them up again whenever a field is still null. init must run first, because
 * it hands over the activity and registers the lifecycle listeners before dispatching OnCreate.
 * Subclasses supply the engine platform, which setEnginePlatform passes to the cross service and
 * onDestroy releases.
 */
package com.dc.angry.api.abs;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.IAndroidLifeCycle.Type;
import com.dc.angry.api.interfaces.platform.IEnginePlatform;
import com.dc.angry.api.interfaces.platform.IPlatformBridge;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.ICrossService;
import com.dc.angry.api.service.internal.IDeviceInnerService;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.utils.log.Agl;

public abstract class AbsPlatformBridge implements IPlatformBridge {
    /**
     * Either lookup here may leave its field null; the getters below retry on each use until a
     * service is found, so code should use the getters rather than these fields.
     */
    protected IAndroidService mAndroidService = ServiceFinderProxy.findService(IAndroidService.class);
    protected ICrossService mCrossService = ServiceFinderProxy.findService(ICrossService.class);

    private IAndroidService getAndroidService() {
        if (mAndroidService == null) {
            mAndroidService = ServiceFinderProxy.findService(IAndroidService.class);
        }
        return mAndroidService;
    }

    private ICrossService getCrossService() {
        if (mCrossService == null) {
            mCrossService = ServiceFinderProxy.findService(ICrossService.class);
        }
        return mCrossService;
    }

    @Override
    public void init(Activity activity) {
        // The activity is handed over before any dispatch, so lifecycle listeners can rely on it
        // being set.
        getAndroidService().initActivity(activity);
        // One logging listener is added per lifecycle type, and all are registered before OnCreate
        // is dispatched, so OnCreate itself is logged.
        for (Type type : Type.values()) {
            getAndroidService().getLifeCycle().register(type, param -> {
                Agl.d(":::::::::::::: " + type + " ::::::::::::::");
            });
        }
        getAndroidService().getLifeCycle().dispatch(Type.OnCreate);
    }

    @Override
    public String[] invoke(long handler, String key, String[] params) {
        try {
            String ret = getCrossService().invoke(handler, key, params);
            // The result is always a two-slot array of value then error text; on success the error
            // slot is "" and a null value becomes "", so a null result and an empty result look
            // the same to the caller.
            return new String[]{ret == null ? "" : ret, ""};
        } catch (Throwable e) {
            // Any Throwable, errors included, is caught and returned as dumped text in the second
            // slot instead of propagating.
            return new String[]{"", DcEx.dump(e)};
        }
    }

    @Override
    public void onResume() {
        getAndroidService().getLifeCycle().dispatch(Type.OnResume);
    }

    @Override
    public void onPause() {
        getAndroidService().getLifeCycle().dispatch(Type.OnPause);
    }

    @Override
    public void onStart() {
        getAndroidService().getLifeCycle().dispatch(Type.OnStart);
    }

    @Override
    public void onRestart() {
        getAndroidService().getLifeCycle().dispatch(Type.OnRestart);
    }

    @Override
    public void onStop() {
        getAndroidService().getLifeCycle().dispatch(Type.OnStop);
    }

    @Override
    public void onDestroy() {
        // The engine is released before OnDestroy listeners run, and getEnginePlatform is called
        // twice, so it should return the same object both times.
        if (getEnginePlatform() != null) {
            getEnginePlatform().release();
        }
        getAndroidService().getLifeCycle().dispatch(Type.OnDestroy);
    }

    @Override
    public void onNewIntent(Intent intent) {
        getAndroidService().getLifeCycle().dispatch(Type.OnNewIntent, intent);
    }

    @Override
    public void onKeyDown(int keyCode, KeyEvent event) {
        getAndroidService().getLifeCycle().dispatch(Type.OnKeyDown, keyCode, event);
    }

    @Override
    public void onKeyUp(int keyCode, KeyEvent event) {
        getAndroidService().getLifeCycle().dispatch(Type.OnKeyUp, keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getAndroidService().getLifeCycle().dispatch(Type.OnActivityResult, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        getAndroidService().getLifeCycle().dispatch(Type.onRequestPermissionsResult, requestCode, permissions, grantResults);
    }

    @Override
    public void unRef(long handler) {
        getCrossService().unRef(handler);
    }

    protected void setEnginePlatform(IEnginePlatform platform) {
        getCrossService().setEngine(platform);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press after sending "app_key_event" with an empty
        // payload; false leaves it to the caller.
        if(getDeviceInnerService().careAboutExit()) {
            getNotifyService().notify("app_key_event", "", new JSONObject());
            return true;
        }

        return false;
    }

    /**
     * Unlike the two fields, these services are looked up again on every call and not cached.
     */
    private INotifyService getNotifyService() {
        return ServiceFinderProxy.findService(INotifyService.class);
    }

    private IDeviceInnerService getDeviceInnerService() {
        return ServiceFinderProxy.findService(IDeviceInnerService.class);
    }

    protected abstract IEnginePlatform getEnginePlatform();
}
