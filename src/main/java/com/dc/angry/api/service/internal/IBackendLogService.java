/*
 * Declares backend logging. Interaction and code logs return nothing, a crash log returns an ITask
 * the caller can wait on, and network logs go through an INetworkDetector. The log info types are
 * plain public-field holders under the common AbsLogInfo base. NetworkLogInfo extends
 * NetworkContextLogInfo, so it also carries network_context.
 */
package com.dc.angry.api.service.internal;

import com.dc.angry.base.task.ITask;

public interface IBackendLogService {
    void dumpInteraction(InteractionLogInfo info);

    /**
     * The only dump call that returns a task, so a crash handler can wait for the write before
     * going on.
     */
    ITask<?> dumpCrash(CrashLogInfo info);

    void dumpCode(CodeLogInfo info);

    INetworkDetector getNetworkDetector();

    /**
     * Keeps one network log entry per request key between start and end.
     */
    interface INetworkDetector {
        NetworkLogInfo getLogInfo(String key);

        void start(String key, NetworkLogInfo info);

        void end(String key);
    }

    class AbsLogInfo {
    }

    class CodeLogInfo extends AbsLogInfo {
        public String bad_code;
    }

    class CrashLogInfo extends AbsLogInfo {
        public String stack_msg;
        /**
         * Defaults to "java", so a crash reported from another source must overwrite this field.
         */
        public String crash_type_from = "java";
    }

    class InteractionLogInfo extends AbsLogInfo {
        public String code;
        public String sdkCode;
        public String message;
        public String stack;
        public String extra;
    }

    class NetworkContextLogInfo extends AbsLogInfo {
        public String network_context;

        /**
         * Plain setter for network_context; NetworkLogInfo inherits it.
         */
        public void setNetworkContext(String context) {
            network_context = context;
        }
    }

    class NetworkLogInfo extends NetworkContextLogInfo {
        public String req_ip;
        public String req_path;
        public String req_net_type;
        public String req_host;
        public String req_port;
        public String req_gwkey;
        public String req_compress;
        public String req_crypt;
        public String rsp_compress;
        public String rsp_crypt;
        public String net_error_stack;
        /**
         * A primitive boolean, so it reads false until a caller sets it.
         */
        public boolean isSuccess;
    }
}
