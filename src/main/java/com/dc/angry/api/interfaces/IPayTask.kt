/*
 * Store purchase operations over the store's purchase type, offered in two forms: suspend
 * functions and functions returning ITask, plus autoConsumeOrders, which returns nothing.
 */
package com.dc.angry.api.interfaces

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.service.external.IPayService
import com.dc.angry.base.task.ITask

/**
 * T is the store's purchase type.
 */
interface IPayTask<T> {

    suspend fun queryUnconsumedOrder(payId: String?): T?

    suspend fun consumeOrder(purchase: T)

    fun autoConsumeOrders()

    fun doPay(productInfo: IPayService.NativeProductInfo, roleInfo: IPayService.Role, payload: JSONObject): ITask<String>

    fun checkUnconsumedOrder(payId: String): ITask<Boolean>

    fun consumeOrder(info: IPayService.NativeProductInfo): ITask<String>
}
