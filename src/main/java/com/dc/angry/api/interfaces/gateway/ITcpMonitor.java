/*
 * Connect and disconnect callbacks with no default implementation.
 */
package com.dc.angry.api.interfaces.gateway;

public interface ITcpMonitor {
    void onConnected();

    void onDisconnected();
}
