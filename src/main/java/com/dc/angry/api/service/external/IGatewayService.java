/*
 * Sends requests through the gateway and reports on it. distribute and distributeTo return an
 * ITask of the response, with distributeTo naming a region, and the region methods list, choose
 * and report regions. The request and response beans carry headers and a string body, and
 * GatewayExFactory builds GatewayEx errors whose code comes from the chosen constant.
 */
package com.dc.angry.api.service.external;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.dc.angry.api.service.IExFactory;
import com.dc.angry.base.arch.AngryVoid;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.task.ITask;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IGatewayService {

    ITask<GatewayRespondInfo> distribute(GatewayRequestInfo request);

    ITask<GatewayRespondInfo> distributeTo(GatewayRequestInfo request, String regionName);

    boolean isGatewayConnected();

    ITask<List<String>> getRegionList();

    ITask<AngryVoid> chooseRegion(String regionId);

    RegionInfo getCurrentRegion();

    class GatewayRequestInfo {
        public String servicePath;
        public String httpPath;
        public String method;
        /**
         * Starts as an empty map, so callers can put headers without creating one.
         */
        public Map<String, String> header = new HashMap<>();
        public String body;
        public boolean isSign;
        public boolean ignoreGwToken;
        public boolean isOneWay;

        public void setBody(String body) {
            this.body = body;
        }

        public byte[] getBodyByte() {
            // A null body gives an empty array rather than throwing; text is encoded as UTF-8.
            return body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * body is the server's JSON answer: {"code": "0", "info": "...", "data": {...}}, where code "0"
     * means success.
     */
    class GatewayRespondInfo {
        public Map<String, String> header = new HashMap<>();
        public String body;

        /**
         * serialize = false keeps these derived getters out of fastjson output, so serializing a
         * response writes only header and body and never parses the body.
         */
        @JSONField(serialize = false)
        public boolean isSuccess() {
            // A missing code gives null, and "0".equals(null) is false, so a body without a code
            // counts as failure.
            return "0".equals(getCode());
        }

        @JSONField(serialize = false)
        public String getCode() {
            return getBodyAsObject().getString("code");
        }

        @JSONField(serialize = false)
        public String getInfo() {
            return getBodyAsObject().getString("info");
        }

        @JSONField(serialize = false)
        public JSONObject getData() {
            JSONObject data = getBodyAsObject().getJSONObject("data");
            // Absent data becomes an empty object, so callers never see null here.
            return data == null ? new JSONObject() : data;
        }

        @JSONField(serialize = false)
        public JSONObject getBodyAsObject() {
            // Every getter reparses body; nothing is cached. A null parse result becomes an empty
            // object, so getCode and getInfo return null instead of throwing.
            JSONObject object = JSON.parseObject(body);
            return object == null ? new JSONObject() : object;
        }
    }

    class RegionInfo {
        public int regionId;
        public String regionName;
    }

    class GatewayEx extends DcEx {
        public GatewayEx(int code, Throwable cause, Integer pluginCode, String pluginMessage, String describer) {
            super(code, cause, pluginCode, pluginMessage, describer);
        }
    }

    /**
     * create goes through IExFactory: GATEWAY_DISCONNECT.create() looks up text for "104002". If
     * the helper is absent or returns "104002" itself, "GATEWAY_DISCONNECT" becomes the describer.
     */
    enum GatewayExFactory implements IExFactory<GatewayEx> {
        GATEWAY_UNKNOWN(104001),
        GATEWAY_DISCONNECT(104002),
        GATEWAY_PARAM_ERROR(104003),
        GATEWAY_ROUTE_ERROR(104004),
        GATEWAY_IP_BANNED(104005),
        SG_GATEWAY_DISCONNECT(204001),
        SG_GATEWAY_CODE_ERROR(204101),
        SG_GATEWAY_IP_BANNED(204102),
        SG_GATEWAY_REQUEST_ERROR(204103),
        SG_GATEWAY_TOKEN_ERROR(204104),
        SG_GATEWAY_PARAM_ERROR(204105),
        SG_GATEWAY_UNKNOWN(204106);

        private final int mCode;

        GatewayExFactory(int code) {
            mCode = code;
        }

        @Override
        public int getCode() {
            return mCode;
        }

        @Override
        public GatewayEx build(Throwable cause, Integer pluginCode, String pluginMessage, String describer) {
            // The code comes from the constant, never from the caller.
            return new GatewayEx(mCode, cause, pluginCode, pluginMessage, describer);
        }
    }
}
