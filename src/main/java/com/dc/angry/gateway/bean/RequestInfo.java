/*
 * Mutable description of an outgoing gateway request: header map, MessageProtos compression and
 * data-handling types, service path, HTTP path, body bytes and a one-way flag, with no validation
 * in any setter.
 */
package com.dc.angry.gateway.bean;

import com.dianchu.chaosgateway.MessageProtos;

import java.util.Map;

public class RequestInfo {
    private Map<String, String> header;
    private MessageProtos.CompressType compressMethod;
    private MessageProtos.DataHandleType dataHandleType;
    private String servicePath;
    private String httpPath;
    /**
     * The setter keeps the caller's array reference rather than a copy, so later writes to that
     * array change this request's body.
     */
    private byte[] data;
    /**
     * Starts false; setOneWay is the only way to change it.
     */
    private boolean isOneWay;

    public Map<String, String> getHeader() {
        return header;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public MessageProtos.CompressType getCompressMethod() {
        return compressMethod;
    }

    public void setCompressMethod(MessageProtos.CompressType compressMethod) {
        this.compressMethod = compressMethod;
    }

    public MessageProtos.DataHandleType getDataHandleType() {
        return dataHandleType;
    }

    public void setDataHandleType(MessageProtos.DataHandleType dataHandleType) {
        this.dataHandleType = dataHandleType;
    }

    public String getServicePath() {
        return servicePath;
    }

    public void setServicePath(String servicePath) {
        this.servicePath = servicePath;
    }

    /**
     * Returns the raw field, null included; NetEntireContext writes this value into its JSON as
     * http_path.
     */
    public String getHttpPath() {
        return httpPath;
    }

    public void setHttpPath(String httpPath) {
        this.httpPath = httpPath;
    }

    /**
     * The service method is the http path; protobuf rejects null, so a missing path gives "".
     */
    public String getMethod() {
        return httpPath == null ? "" : httpPath;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isOneWay() {
        return isOneWay;
    }

    public void setOneWay(boolean oneWay) {
        isOneWay = oneWay;
    }
}
