/*
 * Holds the two report record shapes; their public snake_case fields are filled directly by the
 * builders and ClientOpenHelper.
 */
package com.dc.angry.plugin_m_dc_refactor.api;

import java.util.Map;

public interface IBigDataMonitor {

    class ClientOpenInfo {
        public String app_key;
        public String package_name;
        public String app_version;
        public String device_id;
        public String os_version;
        public boolean has_attribution;
        /**
         * Set by ClientOpenHelper to the stored counter minus one; open_time below is epoch
         * milliseconds.
         */
        public int open_times;
        public long open_time;
    }

    class CustomEventInfo {
        public String app_key;
        public String device_id;
        public String msg_tag;
        public Map<String, Object> data;
        public long time;
    }
}
