package com.dc.angry.base.ex;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * An SDK error: {@code code} is the SDK's own code; {@code pluginCode} and {@code pluginMessage}
 * carry the code and text of a wrapped third-party error, and the cause chains nested errors.
 */
public class DcEx extends RuntimeException {
    private static volatile IExRule sExRule;

    private final int mCode;
    private final Integer mPluginCode;
    private final String mPluginMessage;
    private final String mDescriber;

    public DcEx(int code, Throwable cause, Integer pluginCode, String pluginMessage, String describer) {
        super(describer, cause);
        mCode = code;
        mPluginCode = pluginCode;
        mPluginMessage = pluginMessage;
        mDescriber = describer;
    }

    public int getCode() {
        return mCode;
    }

    public Integer getPluginCode() {
        return mPluginCode;
    }

    public String getPluginMessage() {
        return mPluginMessage;
    }

    public String getDescriber() {
        return mDescriber;
    }

    /**
     * Null unless a plugin code is set; then it holds that code as "ERR_NOTICE_CODE".
     */
    public JSONObject getExtra() {
        if (mPluginCode == null) {
            return null;
        }
        JSONObject extra = new JSONObject();
        extra.put("ERR_NOTICE_CODE", mPluginCode);
        return extra;
    }

    public static void setExRule(IExRule rule) {
        sExRule = rule;
    }

    /**
     * The JSON error text for {@code t}: the installed rule's, or else the same fields without the
     * rule's public code mapping.
     */
    public static String dump(Throwable t) {
        IExRule rule = sExRule;
        if (rule != null) {
            return rule.dump(t);
        }
        JSONObject json = new JSONObject();
        JSONObject extra = new JSONObject();
        StringWriter stack = new StringWriter();
        t.printStackTrace(new PrintWriter(stack));
        if (t instanceof DcEx) {
            DcEx ex = (DcEx) t;
            json.put("sdkCode", ex.mCode);
            json.put("code", ex.mCode);
            json.put("msg", ex.mDescriber);
            extra.put("pluginCode", ex.mPluginCode);
            extra.put("pluginMessage", ex.mPluginMessage);
        } else {
            json.put("msg", t.getMessage());
        }
        json.put("stack", stack.toString());
        json.put("extra", extra);
        return json.toJSONString();
    }
}
