/*
 * HTTP and download calls: httpGet and httpPost return an ITask of the response text and headers.
 * download and cdnDownload resolve to a Try holding either a Boolean or a DownloadError.
 * NetExFactory builds NetEx errors with codes 103001 to 103003.
 */
package com.dc.angry.api.service.external;

import android.text.TextUtils;

import com.dc.angry.api.service.IExFactory;
import com.dc.angry.base.arch.Try;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.task.ITask;

import java.util.Map;

public interface INetService {

    ITask<HttpReturnInfo> httpGet(HttpRequestInfo info);

    ITask<HttpReturnInfo> httpPost(HttpRequestInfo info);

    /**
     * progress receives a Func0 rather than a value, so the caller reads the current
     * DownloadProgress by calling it.
     */
    ITask<Try<Boolean, DownloadError>> download(DownloadInfo info, Action1<Func0<DownloadProgress>> progress);

    ITask<Try<Boolean, DownloadError>> cdnDownload(DownloadInfo info, Action1<Func0<DownloadProgress>> progress);

    boolean isCdnInReleaseEnv();

    class HttpRequestInfo {
        public String url;
        public String method;
        /**
         * Has no initializer, unlike the gateway request's header, so it can be null.
         */
        public Map<String, String> header;
        public String body;
    }

    class HttpReturnInfo {
        public String result;
        public Map<String, String> headers;

        public HttpReturnInfo(String result, Map<String, String> headers) {
            this.result = result;
            this.headers = headers;
        }
    }

    class DownloadInfo {
        public String downloadPath;
        public String fileName;
        public String savePath;

        public boolean paramValid() {
            // All three fields must be non-empty; a null or empty value in any one, such as
            // fileName "", makes the info invalid.
            return !TextUtils.isEmpty(downloadPath) && !TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(savePath);
        }
    }

    /**
     * (-1, -1) means the download has not started yet.
     */
    class DownloadProgress {
        public long progress;
        public long total;

        public DownloadProgress(long progress, long total) {
            this.progress = progress;
            this.total = total;
        }
    }

    class DownloadError {
        public Reason reason;
        public String info;

        public DownloadError(Reason reason, String info) {
            this.reason = reason;
            this.info = info;
        }

        public enum Reason {
            CANCEL, FAILED
        }
    }

    class NetEx extends DcEx {
        public NetEx(int code, Throwable cause, Integer pluginCode, String pluginMessage, String describer) {
            super(code, cause, pluginCode, pluginMessage, describer);
        }
    }

    enum NetExFactory implements IExFactory<NetEx> {
        NET_HTTP_PARAMS_ERROR(103001),
        NET_REQUEST_FAILED(103002),
        NET_DOWNLOAD_PARAMS_ERROR(103003);

        private final int mCode;

        NetExFactory(int code) {
            mCode = code;
        }

        @Override
        public int getCode() {
            return mCode;
        }

        @Override
        public NetEx build(Throwable cause, Integer pluginCode, String pluginMessage, String describer) {
            // As in the other factories, the code is fixed to the constant's own, so
            // NET_REQUEST_FAILED always gives 103002.
            return new NetEx(mCode, cause, pluginCode, pluginMessage, describer);
        }
    }
}
