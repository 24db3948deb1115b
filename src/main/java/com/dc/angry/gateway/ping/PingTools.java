/*
 * Static helper, not instantiable, that times a TCP connect to an address on the port held by the
 * given Ping, using the timeout from PingOptions.
 */
package com.dc.angry.gateway.ping;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A "ping" is a TCP connect to the gateway port, timed in milliseconds.
 */
public class PingTools {

    private PingTools() {
    }

    public static PingResult doSocketPing(String host, InetAddress address, PingOptions options, Ping ping) {
        PingResult result = new PingResult();
        result.ip = host;
        result.port = ping.getPort();
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            // A non-numeric port throws NumberFormatException, caught below as a RuntimeException,
            // so the result just reads unreachable.
            socket.connect(new InetSocketAddress(address, Integer.parseInt(ping.getPort())), options.getTimeoutMillis());
            // Nanoseconds over 1e6 give milliseconds: 12,500,000 ns becomes 12.5.
            result.timeTaken = (System.nanoTime() - start) / 1e6f;
            result.reachable = true;
        } catch (IOException | RuntimeException e) {
            result.reachable = false;
        }
        return result;
    }
}
