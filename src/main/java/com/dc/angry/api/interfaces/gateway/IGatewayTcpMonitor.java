package com.dc.angry.api.interfaces.gateway;

public interface IGatewayTcpMonitor {
    void onConnected();

    void onDisconnected();

    /**
     * Ignores both events; subclasses override the one they need.
     */
    class DefaultGatewayTcpMonitor implements IGatewayTcpMonitor {
        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
        }
    }
}
