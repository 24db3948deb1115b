/*
 * Signs CDN URLs from a provider bean, choosing the scheme by authType. Only A builds a signature;
 * B, C and any other type return an empty string. Scheme A prefixes the configured base URL,
 * splits the result with a regex, and appends an auth_key made from an expiry timestamp and an MD5
 * over the path, timestamp and key.
 */
package com.dc.angry.inner.cdn.process

import com.dc.angry.inner.cdn.ICdnUrlProcessor
import com.dc.angry.inner.cdn.bean.ProviderBean
import com.dc.angry.utils.common.EncryptUtils
import java.util.regex.Pattern

/**
 * A方式：对接阿里云 需要配置： authUrl authKey ,authTime,authType
 *
 * B方式、C方式：暂未实现
 */
class AliyunProcessor(var mBean: ProviderBean) : ICdnUrlProcessor {

    companion object {

        const val PATTERN_URL = "^(http://|https://)?([^/?]+)(/[^?]*)?(\\?.*)?$"

    }

    override fun process(originPath: String): String {
        when(mBean.authType) {
            "A" -> return authByA(originPath)
            "B" -> return authByB(originPath)
            "C" -> return authByC(originPath)
        }

        return ""
    }

    /**
     * 阿里云
     */
    private fun authByA(url: String): String {
        var scheme: String = ""
        var host: String = ""
        var path: String = ""
        var parameters: String? = null

        val pattern = Pattern.compile(PATTERN_URL)
        val targetUrl = mBean.authUrl + url
        val matcher = pattern.matcher(targetUrl)
        if (matcher.find()) {
            scheme = matcher.group(1)
            host = matcher.group(2)
            path = matcher.group(3)
            parameters = matcher.group(4)
        }

        // Expiry is the current time in seconds plus authTime, so 1000 plus 1800 gives 2800. A
        // null authTime throws.
        val timestamp = System.currentTimeMillis() / 1000 + mBean.authTime!!
        // 算法位Md5("url-timestamp-sid-uid-private-key")
        val target = "$path-$timestamp-0-0-${mBean.authKey}"
        val md5hashStr = EncryptUtils.encryptMD5ToString(target)
        // The token repeats the timestamp and the two zero fields from the hashed string, for
        // example 2800-0-0-<md5>.
        val authKey = "$timestamp-0-0-$md5hashStr"
        // An existing query gets &auth_key appended; otherwise ?auth_key starts a new one.
        return if (parameters != null) {
            "$scheme$host$path$parameters&auth_key=$authKey"
        } else {
            "$scheme$host$path?auth_key=$authKey"
        }
    }

    private fun authByB(url: String): String {
        return ""
    }

    private fun authByC(url: String): String {
        return ""
    }

}
