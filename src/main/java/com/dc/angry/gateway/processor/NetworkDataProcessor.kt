/*
 * Looks up crypto and compression handlers from the "net" service manager by enum-constant name
 * and applies them to byte payloads. init must run first, because it fills both handler maps and
 * stores the "@data_handle" sub-config that getCompressType and getEncryptType read, and both fall
 * back to the NONE values when it is absent. The crypto handlers are passed this processor's
 * hashCode on every call, so genCPub, setupSPub, encrypt, decrypt and releaseEncryptRefer all
 * address the same per-instance slot in a handler. Any failure in the four transform methods,
 * including a missing handler, is rethrown as a gateway code error numbered 901 to 904.
 */
package com.dc.angry.gateway.processor

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.interfaces.ICompressHandler
import com.dc.angry.api.interfaces.ICryptoHandler
import com.dc.angry.api.interfaces.gateway.IDataProcessor
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.IGatewayService
import com.dianchu.chaosgateway.MessageProtos

import java.util.HashMap

class NetworkDataProcessor : IDataProcessor {
    private val compressHandlerMap = HashMap<MessageProtos.CompressType, ICompressHandler>()
    private val cryptoHandlerMap = HashMap<MessageProtos.DataHandleType, ICryptoHandler>()
    private var mDistributeConfig: JSONObject? = null

    override fun init(config: JSONObject) {
        ServiceFinderProxy.getServiceDispatcher()
            .getServiceMgr("net")
            .apply {
                from(ICryptoHandler::class.java).forEach { key, serviceCb ->
                    val type = MessageProtos.DataHandleType.valueOf(key)
                    // Each service callback is invoked once here, and the resulting handler
                    // instance serves this processor from then on.
                    cryptoHandlerMap.put(type, serviceCb.call() as ICryptoHandler)
                }
            }.apply {
                from(ICompressHandler::class.java).forEach { key, serviceCb ->
                    val type = MessageProtos.CompressType.valueOf(key)
                    compressHandlerMap.put(type, serviceCb.call() as ICompressHandler)
                }
            }
        // If "@data_handle" is missing, the config stays null and both type getters return their
        // NONE defaults.
        mDistributeConfig = config.get("@data_handle") as JSONObject?
    }

    override fun releaseEncryptRefer() {
        // Releases through whatever encrypt type is configured; when no handler is registered for
        // that type, the call does nothing.
        getEncryptHandler(getEncryptType())?.release(hashCode())
    }

    override fun genCPub(): String? {
        // Returns null when no ENCRYPTION handler was registered.
        return cryptoHandlerMap[MessageProtos.DataHandleType.ENCRYPTION]?.getKey(hashCode())
    }

    override fun setupSPub(sPub: String?) {
        cryptoHandlerMap[MessageProtos.DataHandleType.ENCRYPTION]?.setKey(hashCode(), sPub)
    }

    override fun getCompressHandler(type: MessageProtos.CompressType): ICompressHandler? {
        return compressHandlerMap[type]
    }

    override fun getEncryptHandler(type: MessageProtos.DataHandleType): ICryptoHandler? {
        return cryptoHandlerMap[type]
    }

    override fun getCompressType(): MessageProtos.CompressType {
        return getDataProcessConfig()?.getObject("compress_type", MessageProtos.CompressType::class.java)
            ?: MessageProtos.CompressType.NONE_COMPRESS
    }

    override fun getEncryptType(): MessageProtos.DataHandleType {
        return getDataProcessConfig()?.getObject("encrypt_type", MessageProtos.DataHandleType::class.java)
            ?: MessageProtos.DataHandleType.NONE_HANDLE
    }

    private fun getDataProcessConfig(): JSONObject? {
        return mDistributeConfig
    }

    override fun encrypt(type: MessageProtos.DataHandleType, data: ByteArray): ByteArray {
        try {
            // A missing handler makes !! throw NullPointerException, which the catch turns into
            // error 903.
            return getEncryptHandler(type)!!.encrypt(hashCode(), data)
        } catch (e: Exception) {
            throw IGatewayService.GatewayExFactory.SG_GATEWAY_CODE_ERROR.create(e, 903, e.message)
        }
    }

    override fun decrypt(type: MessageProtos.DataHandleType, data: ByteArray): ByteArray {
        try {
            return getEncryptHandler(type)!!.decrypt(hashCode(), data)
        } catch (e: Exception) {
            throw IGatewayService.GatewayExFactory.SG_GATEWAY_CODE_ERROR.create(e, 904, e.message)
        }
    }

    override fun compress(type: MessageProtos.CompressType, data: ByteArray): ByteArray {
        try {
            // A missing compress handler fails the same way and is reported as 901.
            return getCompressHandler(type)!!.compress(data)
        } catch (e: Exception) {
            throw IGatewayService.GatewayExFactory.SG_GATEWAY_CODE_ERROR.create(e, 901, e.message)
        }
    }

    override fun decompress(type: MessageProtos.CompressType, data: ByteArray): ByteArray {
        try {
            return getCompressHandler(type)!!.decompress(data)
        } catch (e: Exception) {
            throw IGatewayService.GatewayExFactory.SG_GATEWAY_CODE_ERROR.create(e, 902, e.message)
        }
    }

}
