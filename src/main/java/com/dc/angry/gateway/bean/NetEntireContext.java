/*
 * Records one gateway exchange: a key drawn from a shared counter, an owner value, the target host
 * and port, and the RequestInfo and ResponseInfo attached as the exchange proceeds. Status and
 * token are read from the response header map, and toJsonObject renders all of it as a JSON
 * snapshot.
 */
package com.dc.angry.gateway.bean;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One request's round trip. The unique key is the message id and the waiter key; ids start at 2
 * because id 1 is the handshake.
 */
public class NetEntireContext {
    /**
     * Shared by every instance; the atomic update lets contexts be built on any thread without two
     * of them getting the same key before wraparound.
     */
    private static final AtomicInteger sNextKey = new AtomicInteger(2);

    /**
     * Stored only to be echoed as "owner" in the JSON snapshot.
     */
    private final int mOwner;
    private final int mUniqueKey;
    private RequestInfo reqInfo;
    private ResponseInfo rspInfo;
    private String host;
    private String port;

    public NetEntireContext(int owner) {
        mOwner = owner;
        // getAndUpdate hands out the current value and stores the next, skipping 0, 1 and
        // negatives on overflow: when the counter holds Integer.MAX_VALUE this context gets
        // MAX_VALUE and the next one gets 2.
        mUniqueKey = sNextKey.getAndUpdate(key -> key == Integer.MAX_VALUE ? 2 : key + 1);
    }

    public int getUniqueKey() {
        return mUniqueKey;
    }

    public RequestInfo getReqInfo() {
        return reqInfo;
    }

    public void setReqInfo(RequestInfo reqInfo) {
        this.reqInfo = reqInfo;
    }

    public ResponseInfo getRspInfo() {
        return rspInfo;
    }

    public void setRspInfo(ResponseInfo rspInfo) {
        this.rspInfo = rspInfo;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    private Map<String, String> rspHeader() {
        // Null while no response is attached, which the readers below treat the same as a missing
        // header.
        return rspInfo == null ? null : rspInfo.getHeader();
    }

    /**
     * "Gw-Code" in the response metadata; absent means "0".
     */
    public String getGwCode() {
        Map<String, String> header = rspHeader();
        String code = header == null ? null : header.get("Gw-Code");
        return code == null || code.isEmpty() ? "0" : code;
    }

    public boolean isRespondOK() {
        // Requires an attached response: without one getGwCode still yields "0", so this null
        // check is what keeps a pending exchange from counting as success.
        return rspInfo != null && "0".equals(getGwCode());
    }

    public boolean hasToken() {
        String token = getToken();
        return token != null && !token.isEmpty();
    }

    public String getToken() {
        Map<String, String> header = rspHeader();
        return header == null ? null : header.get("Gw-Token");
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        json.put("owner", mOwner);
        json.put("unique_key", mUniqueKey);
        json.put("host", host);
        json.put("port", port);
        if (reqInfo != null) {
            JSONObject req = new JSONObject();
            req.put("service_path", reqInfo.getServicePath());
            req.put("http_path", reqInfo.getHttpPath());
            req.put("header", reqInfo.getHeader());
            // Enum types are written by name, and a null enum stays null.
            req.put("compress", reqInfo.getCompressMethod() == null ? null : reqInfo.getCompressMethod().name());
            req.put("crypt", reqInfo.getDataHandleType() == null ? null : reqInfo.getDataHandleType().name());
            req.put("one_way", reqInfo.isOneWay());
            // Only the request body's length is reported, 0 when absent, while the response body
            // below is decoded as UTF-8 text.
            req.put("data_length", reqInfo.getData() == null ? 0 : reqInfo.getData().length);
            json.put("req", req);
        }
        if (rspInfo != null) {
            JSONObject rsp = new JSONObject();
            rsp.put("header", rspInfo.getHeader());
            rsp.put("compress", rspInfo.getCompressMethod() == null ? null : rspInfo.getCompressMethod().name());
            rsp.put("crypt", rspInfo.getDataHandleType() == null ? null : rspInfo.getDataHandleType().name());
            rsp.put("one_way", rspInfo.isOneWay());
            rsp.put("data", rspInfo.getData() == null ? null : new String(rspInfo.getData(), StandardCharsets.UTF_8));
            json.put("rsp", rsp);
        }
        return json;
    }

    public String toJsonString() {
        return toJsonObject().toJSONString();
    }
}
