/*
 * Holds the product catalogue as two maps: client product id to pay id, and pay id to
 * NativeProductInfo. Config loading fills both maps, and every lookup by client id passes through
 * the pay id. Subclasses write store prices into the shared info objects and set the remote flag.
 * Price queries read whichever source each product has.
 */
package com.dc.angry.api.abs;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.IProductManager;
import com.dc.angry.api.service.external.IPayService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Products come from the config's product_map, keyed by client product id:
 * {"gem_1": {"pay_id": "com.game.gem1", "amount": "0.99", "currency": "USD", "name": "Gems"}}.
 * The store's prices are filled in later by the subclass.
 */
public abstract class AbsProductManager implements IProductManager {

    /**
     * LinkedHashMap keeps config order, which getNativeProductList returns. If two client ids
     * share a pay id, the later entry's info replaces the earlier one, and both ids then resolve
     * to it.
     */
    protected final Map<String, IPayService.NativeProductInfo> payIdMapToNativeProduct = new LinkedHashMap<>();

    private final Map<String, String> mProductIdToPayId = new HashMap<>();

    /**
     * volatile makes a flag set on one thread visible to readers on another without locking.
     */
    private volatile boolean mUpdatedFromRemote;

    @Override
    public void updateNativeProductFromConfig(JSONObject productMap) {
        // Entries are only added or replaced, so reloading with a smaller map keeps the products
        // it no longer lists.
        for (String productId : productMap.keySet()) {
            JSONObject item = productMap.getJSONObject(productId);
            IPayService.NativeProductInfo info = new IPayService.NativeProductInfo();
            info.productId = productId;
            info.configPayId = item.getString("pay_id");
            info.configAmount = item.getString("amount");
            info.configCurrency = item.getString("currency");
            info.productName = item.getString("name");
            // Empty remote fields mark a product whose store price has not arrived.
            info.remoteAmount = "";
            info.remoteCurrency = "";
            mProductIdToPayId.put(productId, info.configPayId);
            payIdMapToNativeProduct.put(info.configPayId, info);
        }
    }

    @Override
    public boolean isProductUpdatedFromRemote() {
        return mUpdatedFromRemote;
    }

    protected void updateProductFromRemoteStatus(boolean updated) {
        mUpdatedFromRemote = updated;
    }

    @Override
    public String mapProductIdToPayId(String clientProductId) {
        return mProductIdToPayId.get(clientProductId);
    }

    @Override
    public IPayService.NativeProductInfo getProductInfoByPayId(String payId) {
        return payIdMapToNativeProduct.get(payId);
    }

    /**
     * An unconfigured product fails with PAY_PARAM_ERROR, plugin code 931.
     */
    @Override
    public IPayService.NativeProductInfo convertAsNativeProduct(IPayService.ClientProduct product) {
        String payId = mapProductIdToPayId(product.productId);
        IPayService.NativeProductInfo info = payId == null ? null : payIdMapToNativeProduct.get(payId);
        if (info == null) {
            throw IPayService.PayExFactory.PAY_PARAM_ERROR.create(Integer.valueOf(931));
        }
        return info;
    }

    /**
     * The store's price once known, else the configured one. Unconfigured ids are left out.
     */
    @Override
    public List<IPayService.ProductLocalizePrice> getProductLocalizePrice(List<String> productIds) {
        List<IPayService.ProductLocalizePrice> prices = new ArrayList<>();
        for (String productId : productIds) {
            String payId = mapProductIdToPayId(productId);
            IPayService.NativeProductInfo info = payId == null ? null : payIdMapToNativeProduct.get(payId);
            if (info == null) {
                continue;
            }
            // Amount and currency switch together on remoteAmount alone. Config 0.99 USD with
            // remote 7.00 CNY gives 7.00 CNY; with remoteAmount empty it gives 0.99 USD.
            boolean remote = !TextUtils.isEmpty(info.remoteAmount);
            IPayService.ProductLocalizePrice price = new IPayService.ProductLocalizePrice();
            price.productId = productId;
            price.amount = remote ? info.remoteAmount : info.configAmount;
            price.currency = remote ? info.remoteCurrency : info.configCurrency;
            prices.add(price);
        }
        return prices;
    }

    public List<IPayService.NativeProductInfo> getNativeProductList() {
        // A fresh list on each call; its elements are the map's own info objects.
        return new ArrayList<>(payIdMapToNativeProduct.values());
    }

    /**
     * "990000" gives "0.99"; null when the text is not a number.
     */
    protected String microAmount2Amount(String priceAmountMicros) {
        if (TextUtils.isEmpty(priceAmountMicros)) {
            return null;
        }
        try {
            // Shifts six places and strips zeros: "1990000" gives 1.99, and "100000000" gives
            // 1E+2, which toPlainString turns into "100".
            return new BigDecimal(priceAmountMicros).movePointLeft(6).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
