/*
 * Reports whether a Google purchase for one pay id is still unconsumed. run() connects the product
 * manager, asks GooglePayTask for the pending purchase and passes true or false to the IAwait. Any
 * failure reaches onError as a PayEx.
 */
package com.dc.angry.google_pay

import com.dc.angry.api.service.external.IPayService.PayEx
import com.dc.angry.api.service.external.IPayService.PayExFactory
import com.dc.angry.base.task.IAwait
import com.dc.angry.google_pay.exception.GoogleQueryException

internal class CheckUnconsumedOrderLambda(
        private val task: GooglePayTask,
        private val payId: String,
        private val await: IAwait<Boolean>
) {

    suspend fun run() {
        try {
            // 首先打开BillingService服务s
            task.productMgr.connectGoogle(0)
            // 查询ID匹配未消耗的ID
            val purchaseUnconsumed = try {
                task.queryUnconsumedOrder(payId)
            } catch (e1: Exception) {
                val e = e1 as? GoogleQueryException
                // Code and info stay null when the query failed with some other exception.
                throw PayExFactory.PAY_QUERY_UNCONSUMED_ERROR.create(e1, e?.code, e?.info)
            }
            // 查询成功就返回一个状态
            await.onSuccess(purchaseUnconsumed != null);
        } catch (t: Exception) {
            await.onError(if (t is PayEx) t else PayExFactory.PAY_UNKNOWN.create(t))
        }
    }
}
