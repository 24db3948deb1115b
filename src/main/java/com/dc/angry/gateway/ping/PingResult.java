/*
 * Outcome of one TCP connect probe; timeTaken is in milliseconds and stays 0 when unreachable.
 */
package com.dc.angry.gateway.ping;

public class PingResult {
    public String ip;
    public String port;
    public boolean reachable;
    public float timeTaken;

    public boolean isReachable() {
        return reachable;
    }
}
