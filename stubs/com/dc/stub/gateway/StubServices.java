// Stand-in for the game's backend services behind the gateway: computes each answer from the
// request. Bodies follow {"code":"0","info":"ok","data":{...}}; the route service answers
// {"Code":0,"Data":{...}}. Gateway-level failures go in the "Gw-Code" metadata.
package com.dc.stub.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class StubServices {
    private final int mPort;
    /** order_id -> the order as created. */
    private final Map<String, JSONObject> mOrders = new ConcurrentHashMap<>();
    /** Every request the record services got, oldest first: {"service","path","client","body","code"}. */
    final List<JSONObject> mReceived = new CopyOnWriteArrayList<>();
    /** Record services that answer with a server error for now, and approute while it has no route. */
    final Set<String> mFailing = ConcurrentHashMap.newKeySet();

    StubServices(int port) {
        mPort = port;
    }

    static String fail(String code, String info) {
        return body(code, info, new JSONObject());
    }

    private static String ok(JSONObject data) {
        return body("0", "ok", data);
    }

    private static String body(String code, String info, JSONObject data) {
        JSONObject json = new JSONObject(true);
        json.put("code", code);
        json.put("info", info);
        json.put("data", data);
        return json.toJSONString();
    }

    String answer(String servicePath, String httpPath, Map<String, String> meta, String body, Map<String, String> rspMeta) {
        switch (servicePath) {
            case "approute":
                rspMeta.put("Client-Ip", meta.get("Client-Ip"));
                return mFailing.contains(servicePath) ? "{\"Code\":1,\"Data\":null}" : route();
            case "ucenter":
                return login(json(body), rspMeta);
            case "thirdpartcenter": {
                keep(servicePath, httpPath, body);
                String userId = userOf(meta.get("Gw-Token"), rspMeta);
                return userId == null ? fail(rspMeta.get("Gw-Code"), "token rejected") : order(httpPath, userId, meta, json(body));
            }
            case "transcenter":
                keep(servicePath, httpPath, body);
                return oldOrder(body);
            case "adtrace.v2":
            case "sdkerr":
            case "bigdata":
                return record(servicePath, httpPath, meta.get("Gw-Nonce"), body, rspMeta);
            case "translation":
                return translation(json(body));
            default:
                rspMeta.put("Gw-Code", "101");
                return fail("101", "unknown service path: " + servicePath);
        }
    }

    private String route() {
        JSONArray routes = new JSONArray();
        routes.add(region("local", "1"));
        routes.add(region("local2", "2"));
        JSONObject data = new JSONObject(true);
        data.put("RouteList", routes);
        data.put("Guide", "local");
        data.put("Region", "local");
        JSONObject json = new JSONObject(true);
        json.put("Code", 0);
        json.put("Data", data);
        return json.toJSONString();
    }

    private JSONObject region(String name, String regionId) {
        JSONObject item = new JSONObject(true);
        JSONArray ips = new JSONArray();
        ips.add("127.0.0.1");
        item.put("Ip", ips);
        item.put("Port", String.valueOf(mPort));
        item.put("Url", new JSONArray());
        item.put("Region", name);
        item.put("LogicalRegionId", regionId);
        return item;
    }

    /**
     * Device login (ActionId 10002) keys on the DC device id, social login (10010) on the third uid
     * of a known platform. A request without a DC device id is given one made from its DeviceId.
     */
    private String login(JSONObject req, Map<String, String> rspMeta) {
        String type = first(req, "loginType", "UidType");
        String dcDeviceId = first(req, "DcDeviceId");
        if (dcDeviceId.isEmpty() && !first(req, "DeviceId").isEmpty()) {
            dcDeviceId = "dc" + sha256Hex("device|" + first(req, "DeviceId")).substring(0, 30);
        }
        boolean device = Integer.valueOf(10002).equals(req.getInteger("ActionId"));
        if (!device && !"facebook".equals(type) && !"google".equals(type)) {
            return fail("1003", "unknown login type: " + type);
        }
        String uid = device ? dcDeviceId : first(req, "ThirdUid");
        if (uid.isEmpty()) {
            return fail("1001", "no uid in login request");
        }
        String userId = userIdFor(type + ":" + uid);
        String token = tokenFor(userId);
        rspMeta.put("Gw-Token", token);
        JSONObject data = new JSONObject(true);
        data.put("user_id", userId);
        data.put("token", token);
        data.put("login_type", type);
        data.put("action_id", req.getInteger("ActionId"));
        data.put("dc_device_id", dcDeviceId);
        return ok(data);
    }

    private String order(String httpPath, String userId, Map<String, String> meta, JSONObject req) {
        JSONObject data = new JSONObject(true);
        switch (httpPath) {
            case "order/CreateOrder": {
                String orderId = "DC" + sha256Hex(userId + "|" + req.getString("role_id") + "|" + req.getString("server_id")
                        + "|" + req.getString("pay_id") + "|" + meta.get("Gw-Nonce")).substring(0, 24);
                JSONObject order = new JSONObject(true);
                order.put("order_id", orderId);
                order.put("user_id", userId);
                order.put("pay_id", req.getString("pay_id"));
                order.put("amount", req.getString("amount"));
                order.put("currency", req.getString("currency"));
                mOrders.put(orderId, order);
                return ok(order);
            }
            case "sync/UpdateSp": {
                JSONObject order = mOrders.get(req.getString("order_id"));
                if (order == null) {
                    return fail("1004", "order not found");
                }
                order.put("sp_amount", req.getString("sp_amount"));
                order.put("sp_currency", req.getString("sp_currency"));
                data.putAll(order);
                return ok(data);
            }
            case "sync/SyncGoogle": {
                // The purchase's developer payload carries the order id this server issued; the
                // receipt signature is not checked here.
                JSONObject receipt = json(req.getString("receipt"));
                JSONObject order = mOrders.get(String.valueOf(receipt.getString("developerPayload")));
                if (order == null || !userId.equals(order.getString("user_id"))) {
                    return fail("1004", "order not found");
                }
                order.put("synced", true);
                data.put("order_id", order.getString("order_id"));
                return ok(data);
            }
            default:
                return fail("1002", "unknown api: " + httpPath);
        }
    }

    /** Old-SDK orders arrive form-encoded: receipt=<urlencoded json>&sign=<urlencoded>. */
    private String oldOrder(String body) {
        int signAt = body.lastIndexOf("&sign=");
        String receiptText = body.startsWith("receipt=") && signAt > 0
                ? URLDecoder.decode(body.substring("receipt=".length(), signAt), StandardCharsets.UTF_8) : "";
        String sign = signAt > 0 ? URLDecoder.decode(body.substring(signAt + "&sign=".length()), StandardCharsets.UTF_8) : "";
        String storeOrderId = json(receiptText).getString("orderId");
        JSONObject json = new JSONObject(true);
        if (storeOrderId == null || sign.isEmpty()) {
            json.put("code", "1004");
            json.put("info", "receipt without order id or sign");
            json.put("errCode", "1");
            json.put("data", new JSONObject());
        } else {
            JSONObject data = new JSONObject(true);
            data.put("order_id", "DC" + sha256Hex("old|" + storeOrderId).substring(0, 24));
            json.put("code", "0");
            json.put("info", "ok");
            json.put("errCode", "0");
            json.put("data", data);
        }
        return json.toJSONString();
    }

    /** Pay requests are kept as well (without "code"), so that what the SDK sent can be read back. */
    private void keep(String servicePath, String httpPath, String body) {
        JSONObject entry = new JSONObject(true);
        entry.put("service", servicePath);
        entry.put("path", httpPath);
        entry.put("body", body);
        mReceived.add(entry);
    }

    /** The client is the Gw-Nonce after its "@": the sender's install uuid. */
    private String record(String servicePath, String httpPath, String nonce, String body, Map<String, String> rspMeta) {
        JSONObject entry = new JSONObject(true);
        entry.put("service", servicePath);
        entry.put("path", httpPath);
        entry.put("client", nonce == null ? "" : nonce.substring(nonce.indexOf('@') + 1));
        entry.put("body", body);
        entry.put("code", mFailing.contains(servicePath) ? "500" : "0");
        mReceived.add(entry);
        if (mFailing.contains(servicePath)) {
            rspMeta.put("Gw-Code", "500");
            return fail("500", "service unavailable");
        }
        JSONObject data = new JSONObject(true);
        data.put("service", servicePath);
        data.put("path", httpPath);
        data.put("id", sha256Hex(servicePath + "|" + httpPath + "|" + body).substring(0, 16));
        data.put("length", body.length());
        return ok(data);
    }

    /** No translation engine stands behind this stand-in: the text comes back untranslated. */
    private String translation(JSONObject req) {
        JSONObject data = new JSONObject(true);
        data.put("srclang", req.getString("srclang"));
        data.put("language", req.getString("language"));
        data.put("text", req.getString("content"));
        return ok(data);
    }

    private static String userIdFor(String account) {
        long value = Long.parseLong(sha256Hex(account).substring(0, 15), 16);
        return String.valueOf(100000000L + value % 900000000000L);
    }

    private static String tokenFor(String userId) {
        return userId + "." + sha256Hex("gateway-stub-token|" + userId).substring(0, 32);
    }

    /** Returns the token's user id, or null with Gw-Code 230 (no token) / 231 (bad token). */
    private static String userOf(String token, Map<String, String> rspMeta) {
        if (token == null || token.isEmpty()) {
            rspMeta.put("Gw-Code", "230");
            return null;
        }
        int dot = token.indexOf('.');
        String userId = dot > 0 ? token.substring(0, dot) : "";
        if (!token.equals(tokenFor(userId))) {
            rspMeta.put("Gw-Code", "231");
            return null;
        }
        return userId;
    }

    private static String first(JSONObject req, String... keys) {
        for (String key : keys) {
            String value = req.getString(key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    private static JSONObject json(String text) {
        try {
            JSONObject json = text == null || text.isEmpty() ? null : JSON.parseObject(text);
            return json == null ? new JSONObject() : json;
        } catch (JSONException | ClassCastException e) {
            return new JSONObject();
        }
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
