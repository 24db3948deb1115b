/*
 * A product manager contract that adds a suspend step for connecting to Google, taking a retry
 * count.
 */
package com.dc.angry.google_pay

import com.dc.angry.api.interfaces.IProductManager
import com.dc.angry.api.service.external.IPayService

interface IGoogleProductManager : IProductManager {

    suspend fun connectGoogle(retryTimes: Int)

    override fun getNativeProductList(): MutableList<IPayService.NativeProductInfo>

}
