/*
 * Keeps the inherited table of native products keyed by pay ID and refreshes each product's price,
 * currency and title from Google billing. Reading the list starts a background refresh and returns
 * the cached values at once, so they may still be stale. The refresh connects first, with retries,
 * then queries SKU details in batches of twenty. It writes results only if as many entries come
 * back as IDs were sent, and on success it sets the updated-from-remote flag so later calls skip
 * the work.
 */
package com.dc.angry.google_pay

import com.alibaba.fastjson.JSON
import com.dc.angry.api.abs.AbsProductManager
import com.dc.angry.api.service.external.IPayService
import com.dc.angry.google_pay.util.IabHelper
import com.dc.angry.google_pay.util.IabResult
import com.dc.angry.utils.common.ExHandleUtils
import com.dc.angry.utils.log.Agl
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GoogleProductManager(val google: IGoogle) : AbsProductManager(), IGoogleProductManager {

    /**
     * 会从缓存中查找, 可能是旧值, 异步更新缓存
     */
    override fun getNativeProductList(): MutableList<IPayService.NativeProductInfo> {
        // The refresh runs in a coroutine, so the values read on the next line are taken before it
        // finishes and may not carry remote amounts yet.
        updateNativeProductFromRemote()
        return payIdMapToNativeProduct.values.toMutableList()
    }

    /**
     * 从远程库更新NativePayID对象, 如果价格更新了, 则更新金额
     */
    override fun updateNativeProductFromRemote() {
        if (isProductUpdatedFromRemote()) {
            return
        }

        // Each call builds a fresh scope on the Default dispatcher; runCatching turns any
        // exception, including a failed connect, into a log entry instead of a crash.
        CoroutineScope(Dispatchers.Default).launch {
            kotlin.runCatching {
                connectGoogle(0)

                // 1次查询20个支付ID
                val querySize = 20
                // 已查询次数
                var countInFuture: Int
                // 查询总次数
                var total: Int

                val productIds = payIdMapToNativeProduct.keys.toMutableList()
                val products = arrayListOf<String>()
                val size = productIds.size
                // This is ceiling division: 45 IDs give 45 / 20 = 2, plus 1 for the remainder of
                // 5, so 3 batches of 20, 20 and 5. An empty map gives 0 batches, and then nothing
                // is queried.
                total = (size / querySize)
                if (size % querySize != 0) {
                    total++
                }

                countInFuture = 0
                var startIndex = 0
                while (countInFuture < total) {
                    // For the last of 45 IDs, startIndex is 40 and endIndex would be 60, so it is
                    // clamped to 45.
                    var endIndex = startIndex + querySize
                    if (endIndex > size) {
                        // 数组越界, 刷新到最后一个元素即可
                        endIndex = size
                    }

                    // A null batch result abandons the whole refresh, leaving every product
                    // untouched and the flag unset; the sublist is copied into a new ArrayList
                    // before the call.
                    products.addAll(google.querySkuDetails(ArrayList(productIds.subList(startIndex, endIndex))) ?: return@launch)

                    // startIndex 下次查询的起始位置
                    startIndex = endIndex

                    countInFuture++
                }

                // 没有全部查询到, 说明有未查询到的商品, 不对商品进行任何操作
                if (products.size != productIds.size) {
                    // Only counts are compared, and leaving here keeps the flag unset, so the next
                    // list read repeats the whole query.
                    return@launch
                }

                for (product in products) {
                    val jsonObject = JSON.parseObject(product)
                    // Entries whose productId is missing, not a string, or not a key in the map
                    // are skipped.
                    val nativeProduct = payIdMapToNativeProduct[jsonObject["productId"] as? String?]
                    //根据商品的ID查找对应的商品信息,并且赋值
                    if (nativeProduct != null) {
                        val priceAmountMicros = jsonObject.getString("price_amount_micros")   //这个金额是google换算后的金额，单位是微弗
                        val remoteAmount = microAmount2Amount(priceAmountMicros)        //这个金额是google换算后的金额
                        // Amount and currency are replaced together, only when the micro value
                        // converts, so they stay matched; the title is written either way.
                        if (remoteAmount != null) {
                            nativeProduct.remoteAmount = remoteAmount
                            nativeProduct.remoteCurrency = jsonObject.getString("price_currency_code")
                        }
                        nativeProduct.productName = jsonObject.getString("title")
                    }
                }
                // This flag is what makes later calls to updateNativeProductFromRemote return
                // immediately.
                updateProductFromRemoteStatus(true)
            }.onFailure {
                Agl.logCode(ExHandleUtils.exMsg(it))
            }
        }

    }

    /**
     * 连接google
     */
    override suspend fun connectGoogle(retryTimes: Int) {

        /**
         * 1: 如果当前没有连接google, 连接google
         * 2: 连接成功, 或者已经连接
         *      通知下层: 成功, 直接返回
         * 3: 连接失败
         *      3.1: 没有连接次数超过1次, 重新连接
         *      3.2: 超过1次, 抛出错误提示
         */
        val result = suspendCoroutine<IabResult?> { continuation ->
            if (!google.isSetupDone) {
                // Resuming a continuation twice throws IllegalStateException, so any setup
                // callbacks after the first are ignored.
                var isResultBack = false
                google.setup(object : IabHelper.OnIabSetupFinishedListener {
                    override fun onIabSetupFinished(result: IabResult?) {
                        // 只回调一次
                        if (isResultBack) {
                            return
                        }
                        isResultBack = true
                        continuation.resume(result)
                    }
                })
            } else {
                continuation.resume(IabResult(0, ""))
            }
        }

        // A null result from the listener counts as a failure.
        if (result?.isSuccess == true) {
            return
        }

        // Starting from 0, this allows three attempts in all, at counts 0, 1 and 2. The third
        // failure throws with the last result's response and message.
        if (retryTimes < 2) {
            connectGoogle(retryTimes + 1)
        } else {
            throw IPayService.PayExFactory.PAY_CONNECT_THIRD_FAILED.create(null, result?.response, result?.message)
        }
    }

    override fun getCurrentProvider() = "google"

}
