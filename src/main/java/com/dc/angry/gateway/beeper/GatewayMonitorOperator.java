/*
 * Keeps the registered gateway TCP monitors and broadcasts connect and disconnect events to each
 * one in registration order, on the calling thread.
 */
package com.dc.angry.gateway.beeper;

import com.dc.angry.api.interfaces.gateway.IGatewayTcpMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Monitors may unregister from inside their own callback, so the list is copy-on-write.
 */
public class GatewayMonitorOperator {
    /**
     * Each broadcast walks a snapshot, so a monitor added or removed mid-broadcast is affected
     * only from the next broadcast.
     */
    private final List<IGatewayTcpMonitor> mMonitors = new CopyOnWriteArrayList<>();

    public void add(IGatewayTcpMonitor monitor) {
        mMonitors.add(monitor);
    }

    public void remove(IGatewayTcpMonitor monitor) {
        // Removes the first equal entry only; a monitor added twice is notified twice until
        // removed twice.
        mMonitors.remove(monitor);
    }

    public void clear() {
        mMonitors.clear();
    }

    public void connected() {
        for (IGatewayTcpMonitor monitor : mMonitors) {
            monitor.onConnected();
        }
    }

    public void disConnected() {
        for (IGatewayTcpMonitor monitor : mMonitors) {
            monitor.onDisconnected();
        }
    }
}
