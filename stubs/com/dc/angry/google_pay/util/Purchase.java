// Stand-in for the Play billing helper's purchase: the store's purchase JSON and its signature.
package com.dc.angry.google_pay.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) {
        JSONObject o = JSON.parseObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mOrderId = o.getString("orderId");
        mSku = o.getString("productId");
        mDeveloperPayload = o.getString("developerPayload");
        mToken = o.getString("purchaseToken");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
