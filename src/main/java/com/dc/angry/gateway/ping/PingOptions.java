package com.dc.angry.gateway.ping;

public class PingOptions {
    private int timeoutMillis = Ping.PING_DELAY;
    // Kept for ICMP-style callers; the TCP connect ping in PingTools has no TTL to set.
    private int timeToLive = 128;

    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setTimeToLive(int timeToLive) {
        this.timeToLive = timeToLive;
    }
}
