/*
 * A single-method contract that turns a CDN path into an authenticated URL and may throw IO, key
 * or parse errors.
 */
package com.dc.angry.inner.cdn

import java.io.IOException
import java.security.spec.InvalidKeySpecException
import java.text.ParseException

/**
 * 处理url, 获取认证后的新url
 */
interface ICdnUrlProcessor {

    @Throws(IOException::class, InvalidKeySpecException::class, ParseException::class)
    fun process(originPath: String): String

}
