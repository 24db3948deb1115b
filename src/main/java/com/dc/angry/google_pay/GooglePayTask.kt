/*
 * Drives Google in-app billing for the pay service. It connects the product manager, queries, buys
 * and consumes through IGoogle, and syncs orders with the server through the pay helper.
 * Callback-based Google calls and ITask results are turned into suspend functions with
 * suspendCoroutine. The public ITask methods run those suspend steps in new coroutines and report
 * to an IAwait. doPay runs the full flow in order: refuse if an unconsumed purchase exists, create
 * a server order, buy with that order id as extra data, then sync and consume. autoConsumeOrders,
 * checkUnconsumedOrder and consumeOrder deal with purchases left unconsumed.
 */
package com.dc.angry.google_pay

import android.text.TextUtils

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.interfaces.IPayTask
import com.dc.angry.api.interfaces.IProductManager
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.IPayService.NativeProductInfo
import com.dc.angry.api.service.external.IPayService.PayEx
import com.dc.angry.api.service.external.IPayService.PayExFactory
import com.dc.angry.api.service.external.IPayService.Role
import com.dc.angry.api.service.helper.IPayHelper
import com.dc.angry.api.service.internal.IAndroidService
import com.dc.angry.base.arch.action.Action2
import com.dc.angry.base.task.IAwait
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.base.task.api.IDisposable
import com.dc.angry.google_pay.exception.GoogleQueryException
import com.dc.angry.google_pay.util.IabHelper
import com.dc.angry.google_pay.util.IabResult
import com.dc.angry.google_pay.util.Purchase
import com.dc.angry.utils.common.ExHandleUtils
import com.dc.angry.utils.common.StringUtils
import com.dc.angry.utils.log.Agl

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * desc   : Google支付任务（异步不抛异常）
 */

class GooglePayTask(
        val google: IGoogle,
        internal val productMgr: IGoogleProductManager
) : IPayTask<Purchase> {

    /**
     * Filled lazily and cached by the androidService getter.
     */
    private var mAndroidService: IAndroidService? = null
    /**
     * Filled lazily and cached by getPayHelper.
     */
    private var mPayHelper: IPayHelper? = null
    /**
     * Created anew at the start of each doPay run, before anything there can throw, because its
     * catch also uses it.
     */
    private lateinit var mPayNotice: GooglePayNotice

    // 未消耗订单
    override suspend fun queryUnconsumedOrder(payId: String?): Purchase? = suspendCoroutine {
        // The Google query starts on the main thread. The suspended caller resumes with the
        // purchase for payId, null when there is none, or a GoogleQueryException carrying the
        // response code and message.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                google.queryAsync(true, Action2 { p1, p2 ->
                    if (p1.isFailure) {
                        //未成功返回失败信息
                        val queryErr = GoogleQueryException(p1.response, p1.message)
                        it.resumeWithException(queryErr)
                    } else {
                        // When the callback gives no p2, the result is null, which callers read as
                        // nothing unconsumed.
                        val purchaseUnconsumed = p2?.call(payId)
                        it.resume(purchaseUnconsumed)
                    }
                })
            } catch (t: Throwable) {
                it.resumeWithException(t)
            }
        }
    }

    // 自动消耗未消耗的订单
    override fun autoConsumeOrders() {
        // Fire-and-forget on Dispatchers.Default: it collects pending purchases for each product
        // in nativeProductList, then consumes them, and every error is only logged.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // 首先打开BillingService服务
                productMgr.connectGoogle(0)

                val unconsumedArr = HashMap<NativeProductInfo, Purchase>()
                // This coroutine waits until the main-thread query callback has filled
                // unconsumedArr, so the map is read only after the query has answered.
                suspendCoroutine<Unit> { continuation ->
                    launch(Dispatchers.Main) {
                        try {
                            google.queryAsync(true, Action2 { p1, p2 ->
                                if (p1 != null && p1.isSuccess) {
                                    for (product in productMgr.nativeProductList) {
                                        // 存在未消耗的订单项
                                        val purchaseUnconsumed = p2?.call(product.configPayId)
                                        purchaseUnconsumed?.let {
                                            // Keyed by product, so each product adds at most one
                                            // purchase.
                                            unconsumedArr[product] = it
                                        }
                                    }
                                }
                                // Resumes after a failed query too, which just leaves the map
                                // empty, so nothing is consumed and no error is logged.
                                continuation.resume(Unit)
                            })
                        } catch (t: Throwable) {
                            continuation.resumeWithException(t)
                        }
                    }
                }

                unconsumedArr.forEach {
                    // Each purchase gets its own try, so one failure does not stop the rest.
                    try {
                        consumeOrderChecker(it.value, it.key)
                    } catch (t: Throwable) {
                        // ignore it
                        Agl.d(ExHandleUtils.exMsg(t))
                    }
                }
            } catch (t: Throwable) {
                // Ignore All Exception
                Agl.d(ExHandleUtils.exMsg(t))
            }
        }
    }

    // 消耗订单阻塞式
    override suspend fun consumeOrder(purchase: Purchase) {
        // Waits for Google's consume callback and discards the IabResult it gives. A throw from
        // consumeAsync also resumes normally with null, so consume errors never reach the caller.
        suspendCoroutine<IabResult?> {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    google.consumeAsync(purchase) { _, p2 ->
                        it.resume(p2)
                    }
                } catch (t: Throwable) {
                    // just ignore
                    it.resume(null)
                }
            }
        }
    }

    // 自动消耗【消耗老版本SDK的订单】
    internal suspend fun consumeOrderChecker(purchaseUnconsumed: Purchase, productInfo: NativeProductInfo): String {
        // A payload that is valid JSON goes to consumeOldSDKOrder with oid "-1". Any other payload
        // is taken as the server order id and synced with fromUnconsumed=true, so no pay notice is
        // sent.
        val payload = purchaseUnconsumed.developerPayload
        if (StringUtils.isValidJson(payload)) {
            return consumeOldSDKOrder(purchaseUnconsumed, "-1", productInfo.productId)
        } else {
            return syncAndConsumeOrder(payload, purchaseUnconsumed, productInfo, true)
        }
    }

    // 将老版本的SDK订单发送至远程服务器进行同步
    private suspend fun consumeOldSDKOrder(purchase: Purchase, oid: String, productId: String): String {
        // 同步老SDK支付订单
        val oldOrderId = forTask(getPayHelper().checkOldSDKOrder(purchase.signature, purchase.originalJson, oid))
        // The server's answer is used as the order id, and an empty or null answer becomes "-1".
        // The purchase is consumed only after the server check succeeds, because a failing forTask
        // throws before consumeOrder.
        var orderId = oldOrderId
        if (TextUtils.isEmpty(orderId)) {
            orderId = "-1"
        }
        // 消耗订单
        consumeOrder(purchase)
        // 返回如果没有就-1
        return orderId
    }

    // 同步并消耗的订单
    private suspend fun syncAndConsumeOrder(orderId: String, purchase: Purchase, productInfo: NativeProductInfo, fromUnconsumed: Boolean): String {
        // Sends the sku, signature, original JSON and payload under "sync/SyncGoogle" and waits
        // for the server's order id. A failure throws here, before the purchase is consumed.
        val orderResult: String? = forTask(getPayHelper().checkConsumeTypeOrder("google",
                orderId, purchase.sku, purchase.signature, purchase.originalJson, purchase.developerPayload, fromUnconsumed, "sync/SyncGoogle", productMgr))
        // 订单id
        var finalOrderId: String? = orderResult
        // Empty or null maps to "-1", so the !! on the return cannot fail.
        if (TextUtils.isEmpty(finalOrderId)) {
            finalOrderId = "-1"
        }
        // 通知订单消耗完毕
        if (!fromUnconsumed) {
            // Only the doPay path, with fromUnconsumed false, reports the check result to the
            // notice that doPay created.
            mPayNotice.noticeCheckOrderResult(finalOrderId)
        }
        // 消耗订单
        consumeOrder(purchase)
        // 返回
        return finalOrderId!!
    }

    // 购买输入表示首先创建一个订单
    override fun doPay(productInfo: NativeProductInfo, roleInfo: Role, payload: JSONObject): ITask<String> {
        // The hooked step runs the whole purchase on a Default coroutine and finishes through the
        // given await with the order id or a PayEx.
        return Tasker.just(productInfo).hookMap { pInfo, await ->
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    mPayNotice = GooglePayNotice()
                    // 支付任务开始
                    mPayNotice.setupRoleId(roleInfo.roleId)
                    mPayNotice.noticeStartPay()
                    // 首先打开BillingService服务
                    productMgr.connectGoogle(0)

                    val configPayId = pInfo.configPayId
                    val purchaseUnconsumed = try {
                        // 查询未消耗订单
                        queryUnconsumedOrder(configPayId)
                    } catch (tQuery: Throwable) {
                        val queryErr = tQuery as? GoogleQueryException
                        throw PayExFactory.PAY_QUERY_UNCONSUMED_ERROR.create(tQuery, queryErr?.code, queryErr?.info)
                    }
                    // 存在未消耗项目，停止购买警告
                    if (purchaseUnconsumed != null) {
                        // A pending purchase for the same pay id blocks a new one, and the caller
                        // gets PAY_UNCONSUMED_ITEM.
                        mPayNotice.noticeOrderUnconsumed(purchaseUnconsumed)
                        throw PayExFactory.PAY_UNCONSUMED_ITEM.create()
                    }
                    // 开始创建订单
                    mPayNotice.createOrderStage()
                    // The server order id is created before buying. It is passed to payOrder as
                    // extra data, then used for syncing and as the task's result.
                    val orderId: String = try {
                        // 支付实体
                        forTask(getPayHelper().createOrder("google", pInfo, roleInfo, payload, "110",
                                (productMgr as IProductManager)))
                    } catch (tCreate: Throwable) {
                        // Create failures are mapped by the pay helper before reaching the common
                        // catch.
                        throw getPayHelper().convertErrorForCreateOrder(tCreate)
                    }
                    mPayNotice.updateOrderId(orderId)
                    // 开始购买订单
                    mPayNotice.payOrderStage()
                    val purchase = payOrder(configPayId, orderId)
                    mPayNotice.noticePurchaseSuccess()
                    // 购买成功，开始核实并消耗订单
                    mPayNotice.checkOrderStage()
                    // Sync failures are mapped apart from create failures. On success the purchase
                    // has also been consumed.
                    try {
                        // 同步 + 消耗
                        syncAndConsumeOrder(orderId, purchase, pInfo, false)
                    } catch (tCheckOrder: Throwable) {
                        throw getPayHelper().convertErrorForCheckOrder(tCheckOrder)
                    }
                    // 核实订单并消耗订单成功，支付任务结束
                    await.onSuccess(orderId)
                } catch (t: Throwable) {
                    mPayNotice.errorHandle(t)
                    // Anything not already a PayEx, including a mapped error that isn't one, is
                    // wrapped as PAY_UNKNOWN.
                    val payEx = if (t is PayEx) t else PayExFactory.PAY_UNKNOWN.create(t)
                    await.onError(payEx)
                }
            }
        }.toTask()
    }

    // 购买订单
    private suspend fun payOrder(payId: String?, extra: String): Purchase {
        // Starts Google's purchase on the activity from androidService, with request code 9999 and
        // the order id as extra. A failed result resumes with PAY_PURCHASE_ERROR carrying Google's
        // response code and message, and a throw from startPay resumes with PAY_PURCHASE_ERROR
        // carrying code 932.
        return suspendCoroutine {
            try {
                google.startPay(androidService.getActivity(), payId, 9999,
                        IabHelper.OnIabPurchaseFinishedListener { result, info ->
                            if (result.isFailure) {
                                val queryErr = GoogleQueryException(result.response, result.message)
                                it.resumeWithException(PayExFactory.PAY_PURCHASE_ERROR.create(queryErr, result.response, result.message))
                            } else {
                                it.resume(info)
                            }
                        }
                        , extra)
            } catch (t: Throwable) {
                val pay = PayExFactory.PAY_PURCHASE_ERROR.create(t, 932, null)
                it.resumeWithException(pay);
            }
        }
    }

    /**
     * Looked up on first access and cached, and !! throws if the lookup returns null.
     */
    private val androidService: IAndroidService
        get() {
            if (mAndroidService == null) {
                mAndroidService = ServiceFinderProxy.findService(IAndroidService::class.java)
            }
            return mAndroidService!!
        }

    /**
     * Same lazy lookup and caching, for the pay helper registered as "helper/pay".
     */
    internal fun getPayHelper(): IPayHelper {
        if (mPayHelper == null) {
            mPayHelper = ServiceFinderProxy.findService("helper/pay", IPayHelper::class.java)
        }
        return mPayHelper!!
    }

    // 挂起等待Task的结果
    internal suspend fun <T> forTask(task: ITask<T>): T = suspendCoroutine {
        // onSuccess resumes the caller with the value and onError rethrows the error in the
        // caller. The disposable from onSubscribe is not kept.
        task.await(object : IAwait<T> {
            override fun onSuccess(tr: T) {
                it.resume(tr)
            }

            override fun onError(e: Throwable) {
                it.resumeWithException(e)
            }

            override fun onSubscribe(disposable: IDisposable) {
            }
        })
    }

    override fun checkUnconsumedOrder(payId: String): ITask<Boolean> {
        // The hooked step launches CheckUnconsumedOrderLambda on a Default coroutine and hands it
        // the await to complete.
        return Tasker.empty().hookMap { _, await: IAwait<Boolean> ->
            CoroutineScope(Dispatchers.Default).launch {
                CheckUnconsumedOrderLambda(this@GooglePayTask, payId, await).run()
            }
        }.toTask()
    }

    override fun consumeOrder(info: NativeProductInfo): ITask<String> {
        // The ITask is built directly, and each await call launches a new ConsumeOrderLambda, so
        // awaiting twice queries and consumes twice.
        return object : ITask<String> {
            override fun await(await: IAwait<String>) {
                CoroutineScope(Dispatchers.Default).launch {
                    ConsumeOrderLambda(this@GooglePayTask, info, await).run()
                }
            }
        }
    }
}
