package com.dc.angry.gateway.bean;

import com.dianchu.chaosgateway.MessageProtos;

/**
 * Parsed by fastjson from the "tcp_config" section; field names are the JSON keys. The defaults
 * alone give a working connection to the gateway.
 */
public class TcpClientConfig {
    public static final int MAGIC_NUMBER = 0x44434757;

    public boolean keep_connection = true;
    public boolean fixed_route = false;
    public int connect_timeout = 10000;
    public int request_timeout = 15000;
    public int retry_time = 2;
    public long heart_beat_interval = 30000;
    public int bytesOfLength = 4;
    public int header = MAGIC_NUMBER;
    public byte[] heartBeatBytes = MessageProtos.Message.newBuilder().setIsHeartbeat(true).build().toByteArray();
}
