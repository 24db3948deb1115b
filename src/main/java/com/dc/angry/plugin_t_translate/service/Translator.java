package com.dc.angry.plugin_t_translate.service;

import java.io.IOException;

import org.json.JSONException;

/**
 * Each implementation may block on the network and throw on parse failure.
 */
public interface Translator {
    /**
     * 请求网络翻译
     *
     * @param queryText  待翻译的文本
     * @param original   原始语言
     * @param tranedLang 目标语言
     */
    String translate(String queryText, String original, String tranedLang) throws IOException, JSONException;
}
