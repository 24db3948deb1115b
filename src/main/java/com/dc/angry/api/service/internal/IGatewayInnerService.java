/*
 * Declares the gateway connection contract: connection state, monitor registration, default host,
 * port, region and data processor, and network change callbacks. It also covers a manual gateway
 * override and two connect calls that return an ITask of Kotlin Unit.
 */
package com.dc.angry.api.service.internal;

import com.dc.angry.api.interfaces.gateway.IDataProcessor;
import com.dc.angry.api.interfaces.gateway.IGatewayTcpMonitor;
import com.dc.angry.base.task.ITask;

import kotlin.Unit;

public interface IGatewayInnerService {
    boolean isGatewayConnected();

    void registerGatewayMonitor(IGatewayTcpMonitor monitor);

    void unregisterGatewayMonitor(IGatewayTcpMonitor monitor);

    void clearGatewayMonitor();

    String getDefaultRegionId();

    IDataProcessor getDefaultDataProcessor();

    void onNetworkDisconnect();

    void onNetworkConnected();

    ITask<Unit> connect();

    ITask<Unit> startConnectDefaultGateway();

    String getDefaultHost();

    String getDefaultPort();

    void manualUpdateGateway(String host, String port, String regionName);
}
