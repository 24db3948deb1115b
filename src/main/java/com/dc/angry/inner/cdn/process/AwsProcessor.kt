/*
 * Produces CloudFront signed URLs under a canned policy. Each call copies the private key from the
 * app's assets into a file beside the external files directory. It then computes an expiry from
 * authTime, which defaults to one hour, and formats that expiry to text before parsing it back
 * into a Date. Finally it signs the path for the configured domain and key pair ID and deletes the
 * key file.
 */
package com.dc.angry.inner.cdn.process

import android.app.Application
import com.amazonaws.services.cloudfront.CloudFrontUrlSigner
import com.amazonaws.services.cloudfront.util.SignerUtils
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.internal.IAndroidService
import com.dc.angry.inner.cdn.ICdnUrlProcessor
import com.dc.angry.inner.cdn.bean.ProviderBean
import com.dc.angry.utils.common.DateUtil
import com.dc.angry.utils.common.FileIOUtils
import com.dc.angry.utils.log.Agl
import java.io.File
import java.io.IOException
import java.security.spec.InvalidKeySpecException
import java.text.ParseException

/**
 * AwsProcessor, 可配置参数 authTime（签名的过期时间, 单位秒）
 */
class AwsProcessor(var mProviderBean: ProviderBean) : ICdnUrlProcessor {

    companion object {

        const val DER_FILENAME = "aws-pk.der"

    }

    @Throws(IOException::class, InvalidKeySpecException::class, ParseException::class)
    override fun process(originPath: String): String {
        val cdnDomain = mProviderBean.authUrl //主域名
        val aliasKeyName = mProviderBean.authKey //密钥ID

        val androidService: IAndroidService = ServiceFinderProxy.findService(IAndroidService::class.java)
        val application: Application = androidService.application
        val assetManager = application.assets
        val inputStream = assetManager.open(DER_FILENAME)
        val cacheDir = application.getExternalFilesDir(null)
        // No separator is added, so a directory /x/files yields /x/filestemp.der, and a null
        // directory yields the relative path nulltemp.der.
        val derFileName = "${cacheDir?.absolutePath}temp.der"
        FileIOUtils.writeFileFromBytesByStream(derFileName, FileIOUtils.readInputStreamToBytes(inputStream))
        val current = System.currentTimeMillis()
        // authTime is in seconds, so 600 becomes 600000 ms; a null authTime falls back to 3600000
        // ms, one hour.
        val expTime = current + (mProviderBean.authTime?.times(1000L) ?: 3600000L)
        val expTimeStr = DateUtil.date(expTime, "yyyy-MM-dd'T'HH:mm:ssZ")
        Agl.lm("expTimeStr = $expTimeStr, current = $current, expTime = $expTime")
        // The round trip through the pattern drops milliseconds, so the expiry is whole seconds.
        val expDate = DateUtil.parseIso3339Date(expTimeStr)

        val file = File(derFileName)
        Agl.d("processUrl exist = ${file.exists()}")
        val signUrl = CloudFrontUrlSigner.getSignedURLWithCannedPolicy(
                // 如果需要指定协议, 这里需要修改
                SignerUtils.Protocol.http, cdnDomain, file, originPath, aliasKeyName, expDate
        )
        // Deletion happens only after signing returns; if the signer throws, the key file stays on
        // disk.
        file.delete()
        return signUrl
    }

}
