/*
 * Consumes a still-unconsumed Google purchase for one product and reports the resulting order id.
 * run() connects and queries GooglePayTask for a purchase matching the product's configPayId. If
 * one exists, consumeOrderChecker syncs it with the server and consumes it. The await gets "-1"
 * when nothing was pending, and failures reach onError as a PayEx.
 */
package com.dc.angry.google_pay

import com.dc.angry.api.service.external.IPayService.NativeProductInfo
import com.dc.angry.api.service.external.IPayService.PayEx
import com.dc.angry.api.service.external.IPayService.PayExFactory
import com.dc.angry.base.task.IAwait
import com.dc.angry.google_pay.exception.GoogleQueryException

internal class ConsumeOrderLambda(
        private val task: GooglePayTask,
        private val info: NativeProductInfo,
        private val await: IAwait<String>
) {

    suspend fun run() {
        try {
            // 首先打开BillingService服务s
            task.productMgr.connectGoogle(0)
            // 查询ID匹配未消耗的ID
            val purchaseUnconsumed = try {
                task.queryUnconsumedOrder(info.configPayId)
            } catch (e2: Exception) {
                val e = e2 as? GoogleQueryException
                throw PayExFactory.PAY_QUERY_UNCONSUMED_ERROR.create(e2, e?.code, e?.info)
            }
            // 存在未消费
            val result: String = if (purchaseUnconsumed == null) "-1"
            else {
                try {
                    task.consumeOrderChecker(purchaseUnconsumed, info)
                } catch (t: Throwable) {
                    // Sync or consume failures are mapped by the pay helper and rethrown, so the
                    // outer catch delivers them, wrapping a non-PayEx result as PAY_UNKNOWN.
                    throw task.getPayHelper().convertErrorForCheckOrder(t)
                }
            }
            // 查询成功就返回一个状态
            await.onSuccess(result);
        } catch (t: Exception) {
            await.onError(if (t is PayEx) t else PayExFactory.PAY_UNKNOWN.create(t))
        }
    }
}
