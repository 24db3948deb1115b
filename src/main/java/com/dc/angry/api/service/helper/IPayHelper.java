/*
 * Declares the payment helper steps for a given provider string. These are reporting localized
 * price data keyed by pay id, creating an order, and checking a consume-type order or an older-SDK
 * order. Each order step returns an ITask yielding a string. Two converters turn errors from the
 * create and check steps into replacement Throwables.
 */
package com.dc.angry.api.service.helper;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.IProductManager;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.base.task.ITask;

import java.util.Map;

public interface IPayHelper {
    void sendLocalizationPriceDirtyDatum(String provider, Map<String, IPayService.NativeProductInfo> productInfoByPayId);

    ITask<String> createOrder(String provider, IPayService.NativeProductInfo info, IPayService.Role role,
                              JSONObject payload, String payId, IProductManager productManager);

    ITask<String> checkConsumeTypeOrder(String provider, String dcOrderId, String payId, String sign, String receipt,
                                        String fallbackOrderId, boolean createOrderNow, String httpPathApi,
                                        IProductManager productManager);

    ITask<String> checkOldSDKOrder(String sign, String receipt, String fallbackOrderId);

    /**
     * Returns a Throwable instead of throwing it, so the caller decides how to fail its task with
     * the converted error.
     */
    Throwable convertErrorForCreateOrder(Throwable error);

    Throwable convertErrorForCheckOrder(Throwable error);
}
