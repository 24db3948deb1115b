/*
 * Serves HTTP requests, single-source downloads and CDN downloads as cancellable tasks. onLoad
 * turns the cdn_configs config into an ordered processor list and a release-environment flag.
 * cdnDownload hands an iterator over that list to DownloadHelper. httpGet and httpPost share one
 * path: the info's method field picks POST or not, the request goes through the client wrapper,
 * and its OkHttp callback completes the task's await. Each task registers a cancel action that
 * reaches the underlying call or download.
 */
package com.dc.angry.inner.service.external;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.INetService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.Try;
import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.arch.func.Func1;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.inner.cdn.ICdnUrlProcessor;
import com.dc.angry.inner.cdn.bean.ProviderBean;
import com.dc.angry.inner.cdn.process.AliyunProcessor;
import com.dc.angry.inner.cdn.process.AwsProcessor;
import com.dc.angry.inner.cdn.process.UCloudProcessor;
import com.dc.angry.inner.net.IHttpClientWrapper;
import com.dc.angry.inner.net.OkHttpClientWrapper;
import com.dc.angry.inner.service.helper.DownloadHelper;
import com.dc.angry.utils.log.Agl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

@ServiceProvider(INetService.class)
public class NetService implements INetService {

    private static final String CDN_KEY = "cdn_configs";

    private static final String CDN_ENV = "cdn_release_env";

    private boolean isReleaseCdnEnv = false;

    private static final String SORT_KEY = "sort_list";

    private static final String PROVIDERS_KEY = "providers";

    private static final String ALIYUN = "aliyun";

    private static final String UCLOUD = "ucloud";

    private static final String AWS = "aws";

    private IHttpClientWrapper httpClient = new OkHttpClientWrapper();

    /**
     * Maps provider keys to processor constructors; configured keys without an entry here are
     * skipped.
     */
    private final Map<String, Func1<ICdnUrlProcessor, ProviderBean>> factories = new HashMap<String, Func1<ICdnUrlProcessor, ProviderBean>>() {
        {
            put(ALIYUN, AliyunProcessor::new);
            put(AWS, AwsProcessor::new);
            put(UCLOUD, UCloudProcessor::new);
        }
    };

    /**
     * Filled by onLoad in sort_list order and appended to without clearing; empty before that.
     */
    private List<ICdnUrlProcessor> processors = new ArrayList<>();

    /**
     * Builds processors in sort_list order, keeping a key only if it is in both providers and
     * factories. For example, ["aws","foo","aliyun"] with aws and aliyun configured gives [Aws,
     * Aliyun].
     */
    void onLoad(@ConfigName(CDN_KEY) JSONObject config) {
        JSONArray sortList = config.getJSONArray(SORT_KEY);
        JSONObject providers = config.getJSONObject(PROVIDERS_KEY);
        String key;
        for (int i = 0; i < sortList.size(); i++) {
            key = sortList.getString(i);
            if (providers.containsKey(key)) {
                ProviderBean provider = providers.getObject(key, ProviderBean.class);
                if (factories.containsKey(key)) {
                    processors.add(factories.get(key).call(provider));
                }
            }
        }
        isReleaseCdnEnv = config.getBoolean(CDN_ENV);
    }

    @Override
    public ITask<HttpReturnInfo> httpGet(HttpRequestInfo info) {
        // Mutates the caller's info; GET differs from POST only through this field.
        info.method = "GET";
        return httpPost(info);
    }

    @Override
    public ITask<HttpReturnInfo> httpPost(HttpRequestInfo info) {
        // Null info or an empty url fails at once without any network call.
        if (info == null || TextUtils.isEmpty(info.url)) {
            return Tasker.error(NetExFactory.NET_HTTP_PARAMS_ERROR.create());
        }
        return Tasker.empty()
                .hookMap((obj, await, cancel) -> {
                    String contentType = "";
                    if (info.header != null) {
                        for (Map.Entry<String, String> entry : info.header.entrySet()) {
                            // Either key spelling matches in any case and the first match wins;
                            // the entry still stays in the headers sent, and with no match the
                            // content type is an empty string.
                            if ("contentType".equalsIgnoreCase(entry.getKey()) || "content_type".equalsIgnoreCase(entry.getKey())) {
                                contentType = entry.getValue();
                                break;
                            }
                        }
                    } else {
                        // Set on the caller's info, so the wrapper always receives a non-null map.
                        info.header = new HashMap<>();
                    }
                    // Exact, case-sensitive match: "post" or "GET" both send a non-POST request.
                    boolean isPost = "POST".equals(info.method);
                    Agl.lm("request params = " + info.body);

                    Callback callback = new Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, @NotNull IOException e) {
                            // Transport failures and any exception while reading the body both end
                            // as NET_REQUEST_FAILED.
                            await.onError(NetExFactory.NET_REQUEST_FAILED.create());
                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) {
                            try {
                                // A missing body becomes an empty string.
                                String result = response.body() != null ? response.body().string() : "";
                                Agl.lm("url = " + info.url + " response = " + result);
                                Map<String, String> headers = new HashMap<>();
                                for (Map.Entry<String, List<String>> entry : response.headers().toMultimap().entrySet()) {
                                    // Keeps only the first value of a repeated header, e.g. of two
                                    // Set-Cookie lines only the first survives.
                                    headers.put(entry.getKey(), entry.getValue().get(0));
                                }
                                await.onSuccess(new HttpReturnInfo(result, headers));
                            } catch (Exception e) {
                                await.onError(NetExFactory.NET_REQUEST_FAILED.create());
                            }
                        }
                    };
                    // A null body is sent as an empty byte array; getBytes uses the platform
                    // default charset.
                    Call call = httpClient.request(info.url, info.header, contentType, info.body == null ? new byte[0] : info.body.getBytes(), isPost, callback);

                    // Cancelling the task cancels the OkHttp call.
                    cancel.action(call::cancel);
                })
                .toTask();
    }

    @Override
    public ITask<Try<Boolean, DownloadError>> download(DownloadInfo info, Action1<Func0<DownloadProgress>> cb) {
        if (info == null || !info.paramValid()) {
            return Tasker.error(NetExFactory.NET_DOWNLOAD_PARAMS_ERROR.create());
        }
        return Tasker.empty()
                .hookMap((obj, await, cancel) -> {
                    // Stays (-1, -1) until DownloadHelper reports through progress::set.
                    AtomicReference<DownloadProgress> progress = new AtomicReference<>(new DownloadProgress(-1, -1));
                    // Holds the latest cancel action DownloadHelper registers; it is read only
                    // when cancel fires.
                    AtomicReference<Action0> cancelTask = new AtomicReference<>();
                    ITask<Try<Boolean, DownloadError>> singleRequest = DownloadHelper.downloadSingle(info, cancelTask::set, progress::set);
                    singleRequest.await(await);
                    // cb receives a supplier rather than a snapshot, so each call reads the latest
                    // progress.
                    if (cb != null)
                        cb.call(progress::get);
                    cancel.action(() -> {
                        Action0 action;
                        // No-op if cancel fires before any action was registered.
                        if ((action = cancelTask.get()) != null) {
                            action.call();
                        }
                    });
                })
                .toTask();
    }

    @Override
    public ITask<Try<Boolean, DownloadError>> cdnDownload(DownloadInfo info, Action1<Func0<DownloadProgress>> cb) {
        if (info == null || !info.paramValid()) {
            return Tasker.error(NetExFactory.NET_DOWNLOAD_PARAMS_ERROR.create());
        }
        return Tasker.empty()
                .hookMap((obj, await, cancel) -> {
                    AtomicReference<Action0> cancelTasks = new AtomicReference<>();
                    AtomicReference<DownloadProgress> curProgress = new AtomicReference<>(new DownloadProgress(-1, -1));
                    // Passes processors in configured order; if onLoad has not run, the iterator
                    // is empty.
                    ITask<Try<Boolean, DownloadError>> downloadTask = DownloadHelper.download(processors.iterator(), info, cancelTasks::set, curProgress::set);
                    downloadTask.await(await);
                    if (cb != null)
                        cb.call(curProgress::get);
                    cancel.action(() -> {
                        Action0 action;
                        if ((action = cancelTasks.get()) != null)
                            action.call();
                    });
                })
                .toTask();
    }

    @Override
    public boolean isCdnInReleaseEnv() {
        // Value from the last onLoad; false before it runs.
        return isReleaseCdnEnv;
    }
}
