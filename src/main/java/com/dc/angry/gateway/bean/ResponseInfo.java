/*
 * Mutable holder for a received gateway response: compression and data-handling types, body bytes,
 * a header map and a one-way flag; NetEntireContext derives status and token from the header map
 * and prints the body as UTF-8.
 */
package com.dc.angry.gateway.bean;

import com.dianchu.chaosgateway.MessageProtos;

import java.util.Map;

public class ResponseInfo {
    private MessageProtos.CompressType compressMethod;
    private MessageProtos.DataHandleType dataHandleType;
    private byte[] data;
    private Map<String, String> header;
    private boolean isOneWay;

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

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * A null map is allowed: NetEntireContext then reads the code as "0", so a response with no
     * header at all counts as OK.
     */
    public Map<String, String> getHeader() {
        return header;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public boolean isOneWay() {
        return isOneWay;
    }

    public void setOneWay(boolean oneWay) {
        isOneWay = oneWay;
    }
}
