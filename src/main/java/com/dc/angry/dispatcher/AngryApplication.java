/*
 * Android `Application` entry point that boots the framework in two stages. `attachBaseContext`
 * installs MultiDex and the utilities and sets the log capture and exception rule. `onCreate` then
 * reads the config, registers and loads the service dispatcher, initialises the Android service,
 * starts the dispatcher and broadcasts the application-create lifecycle event.
 */
package com.dc.angry.dispatcher;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.dispatcher.config.ConfigManager;
import com.dc.angry.dispatcher.extra.ExRule;
import com.dc.angry.dispatcher.extra.LogCapture;
import com.dc.angry.utils.common.Utils;
import com.dc.angry.utils.log.Agl;

public class AngryApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed in `attachBaseContext`, before classes from secondary dex
        // files are touched.
        loadUtils();

        //安装 Log 功能
        Agl.setLogCapture(new LogCapture());
        DcEx.setExRule(new ExRule());
    }

    private void loadUtils() {
        MultiDex.install(this);
        Utils.init(this);
    }

    private void loadService() {
        ConfigManager configManager = new ConfigManager(this);
        DispatcherServiceImpl dispatcher = new DispatcherServiceImpl();
        // The dispatcher is registered with `ServiceFinderProxy` first, because
        // `getAndroidService` resolves through that proxy.
        ServiceFinderProxy.setupServiceDispatcher(dispatcher);
        // Order matters: the dispatcher loads from the config, then the Android service gets the
        // application, and only after that does the dispatcher start.
        dispatcher.onLoad(configManager);
        getAndroidService().initApplication(this);
        dispatcher.onStart();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        loadService();
        // Runs after `loadService`, so the Android service and its lifecycle are in place before
        // the create event is dispatched.
        getAndroidService().getLifeCycle().dispatch(IAndroidLifeCycle.Type.OnApplicationCreate);
    }

    private IAndroidService getAndroidService() {
        return ServiceFinderProxy.findService(IAndroidService.class);
    }
}
