/*
 * Records the duration and input size of one translation attempt and reports a failure as an
 * analytics event. Callers fill the times and the length through the setters or the public fields,
 * then call reportError. It builds a map of strings, converts it to a fastjson JSONObject and
 * sends it through AKLogger.event.
 */
package com.dc.angry.plugin_t_translate.log;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.abstraction.impl.log.AKLogger;

import java.util.HashMap;
import java.util.Map;

public class TranslateLog {
    public static final String GOOGLE_ERROR_EVENT = "googleTranslateError";
    public static final String TRANSLATE_ERROR_EVENT = "translateError";

    public long startTime = 0;
    public long endTime = 0;
    public int textLength = 0;

    public void reportError(Throwable error) {
        Map<String, String> map = new HashMap<>();
        // Converts milliseconds to seconds, e.g. start 1000 and end 3500 give 2.5; an unset
        // endTime of 0 makes the value negative.
        float costTime = (endTime - startTime) / 1000.0f;
        map.put("costTime", String.valueOf(costTime));
        map.put("textLength", String.valueOf(textLength));
        map.put("throwableStack", Log.getStackTraceString(error));
        map.put("throwableMessage", error.getMessage());

        AKLogger.event(GOOGLE_ERROR_EVENT, TRANSLATE_ERROR_EVENT, JSONObject.parseObject(JSON.toJSONString(map)));
    }


    public void setTextLength(int textLength) {
        this.textLength = textLength;
    }


    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
