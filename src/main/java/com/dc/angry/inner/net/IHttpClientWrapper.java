/*
 * Abstracts one asynchronous HTTP request reported to an OkHttp callback; the returned Call allows
 * cancelling.
 */
package com.dc.angry.inner.net;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;

public interface IHttpClientWrapper {

    Call request(String url, Map<String, String> header, String contentType, byte[] body, boolean isPost, Callback callback);
}
