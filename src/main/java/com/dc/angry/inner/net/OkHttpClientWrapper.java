/*
 * Adapts OkHttp to IHttpClientWrapper: it builds a request from the URL, the headers and an
 * optional POST body, then enqueues it so the callback runs off the calling thread; the returned
 * Call lets the caller cancel.
 */
package com.dc.angry.inner.net;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttpClientWrapper implements IHttpClientWrapper {

    /**
     * One client is reused for every request made through this wrapper.
     */
    private final OkHttpClient mClient = new OkHttpClient();

    @Override
    public Call request(String url, Map<String, String> header, String contentType, byte[] body, boolean isPost, Callback callback) {
        Request.Builder builder = new Request.Builder().url(url);
        // header must not be null; addHeader keeps repeated names instead of replacing them.
        for (Map.Entry<String, String> entry : header.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        if (isPost) {
            // contentType 为空时 parse 得到 null，按无类型的 body 发送
            builder.post(RequestBody.create(body, MediaType.parse(contentType)));
        }
        Call call = mClient.newCall(builder.build());
        call.enqueue(callback);
        return call;
    }
}
