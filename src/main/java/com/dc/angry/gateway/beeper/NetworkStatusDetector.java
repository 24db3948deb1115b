/*
 * Forwards connectivity changes to the gateway inner service. On a CONNECTIVITY_ACTION broadcast,
 * NetworkUtils.isConnected() decides whether onNetworkDisconnect or onNetworkConnected is called.
 * The receiver does nothing until onStart() is called, which ties registration to the activity's
 * OnCreate event and unregistration to OnDestroy. Both services are looked up lazily through
 * ServiceFinderProxy and cached in fields.
 */
package com.dc.angry.gateway.beeper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.utils.common.NetworkUtils;

/**
 * 本类主要监控网络变化
 */
public class NetworkStatusDetector extends BroadcastReceiver {

    private IAndroidService mAndroidService;

    private IGatewayInnerService mGatewayInnerService;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            if (!NetworkUtils.isConnected()) {
                gatewayInnerService().onNetworkDisconnect();
            } else {
                gatewayInnerService().onNetworkConnected();
            }
        }
    }

    /**
     * Only adds lifecycle callbacks, so the receiver stays unregistered until OnCreate fires.
     */
    public void onStart() {
        getAndroidService().getLifeCycle().register(
                IAndroidLifeCycle.Type.OnCreate,
                event -> {
                    IntentFilter networkChangeFilter = new IntentFilter();
                    networkChangeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    // Registers this same instance, which is the object the OnDestroy callback
                    // later unregisters.
                    getAndroidService()
                            .getActivity()
                            .registerReceiver(NetworkStatusDetector.this, networkChangeFilter);
                });

        getAndroidService().getLifeCycle().register(
                IAndroidLifeCycle.Type.OnDestroy,
                event -> getAndroidService()
                        .getActivity()
                        .unregisterReceiver(NetworkStatusDetector.this));
    }

    private IAndroidService getAndroidService() {
        if (mAndroidService == null) {
            mAndroidService = ServiceFinderProxy.findService(IAndroidService.class);
        }
        return mAndroidService;
    }

    /**
     * Resolved on the first broadcast and reused for later ones.
     */
    private IGatewayInnerService gatewayInnerService() {
        if (mGatewayInnerService == null) {
            mGatewayInnerService = ServiceFinderProxy.findService(IGatewayInnerService.class);
        }
        return mGatewayInnerService;
    }

}
