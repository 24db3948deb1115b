/*
 * Signs URLs for type A by hashing the key, path and expiry with MD5 and appending the middle 16
 * hex characters plus the timestamp; any other type returns an empty string.
 */
package com.dc.angry.inner.cdn.process

import com.dc.angry.inner.cdn.ICdnUrlProcessor
import com.dc.angry.inner.cdn.bean.ProviderBean
import com.dc.angry.utils.common.EncryptUtils

class UCloudProcessor(var mProviderBean: ProviderBean) : ICdnUrlProcessor {

    override fun process(originPath: String): String {
        return when (mProviderBean.authType) {
            "A" -> authByA(originPath)
            else -> ""
        }
    }

    private fun authByA(originUrl: String): String {
        val timestamp = System.currentTimeMillis() / 1000 + mProviderBean.authTime!!
        val targetMd5 = mProviderBean.authKey + originUrl + timestamp

        val md5StrCode = EncryptUtils.encryptMD5ToString(targetMd5)
        // 取md5中间16位作为签名
        val sign = md5StrCode.substring(8, 24)

        val url = mProviderBean.authUrl
        // The result has the form base + path + ?<16 chars>.&t=<seconds>.
        return "${url}${originUrl}?$sign.&t=$timestamp"

    }

}
