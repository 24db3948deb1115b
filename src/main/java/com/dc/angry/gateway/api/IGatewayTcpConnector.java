/*
 * Declares the life cycle of one gateway TCP connection: init with the parsed tcp_config section
 * and the network JSON, region choice, connect, start and disconnect, with those tasks yielding
 * Unit. Monitors attach through registerMonitor, and transform turns a request context into a task
 * yielding a protobuf Message.
 */
package com.dc.angry.gateway.api;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.gateway.IDataProcessor;
import com.dc.angry.api.interfaces.gateway.ITcpMonitor;
import com.dc.angry.base.task.ITask;
import com.dc.angry.gateway.bean.NetEntireContext;
import com.dc.angry.gateway.bean.TcpClientConfig;
import com.dianchu.chaosgateway.MessageProtos;

import kotlin.Unit;

/**
 * One connector owns one socket with its router manager, data processor and request processor.
 */
public interface IGatewayTcpConnector {

    void init(TcpClientConfig tcpConfig, JSONObject netConfig);

    String getGwKey();

    IRouterManager getRouterManager();

    IRequestProcessor getRequester();

    IDataProcessor getDataProcessor();

    ITask<Unit> chooseRegion(String region);

    ITask<Unit> connect();

    void disConnect();

    void registerMonitor(ITcpMonitor monitor);

    void removeMonitor();

    boolean isConnectedNow();

    ITask<Unit> start();

    ITask<MessageProtos.Message> transform(NetEntireContext ctx);
}
