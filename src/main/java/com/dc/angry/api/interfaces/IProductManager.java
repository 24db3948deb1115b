/*
 * Product catalogue contract: load products from config or from the store, map client product ids
 * to pay ids, and read product info and localized prices. AbsProductManager implements every
 * method except updateNativeProductFromRemote and getCurrentProvider.
 */
package com.dc.angry.api.interfaces;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IPayService;

import java.util.List;

public interface IProductManager {
    void updateNativeProductFromConfig(JSONObject productMap);

    void updateNativeProductFromRemote();

    boolean isProductUpdatedFromRemote();

    /**
     * Null when the client product id is not configured.
     */
    String mapProductIdToPayId(String clientProductId);

    IPayService.NativeProductInfo getProductInfoByPayId(String payId);

    IPayService.NativeProductInfo convertAsNativeProduct(IPayService.ClientProduct product);

    List<IPayService.ProductLocalizePrice> getProductLocalizePrice(List<String> productIds);

    String getCurrentProvider();

    List<IPayService.NativeProductInfo> getNativeProductList();
}
