/*
 * Declares Play billing operations: setup and its status, purchase and SKU-detail queries,
 * consuming a purchase, and starting a purchase flow from an Activity with a request code and
 * developer payload.
 */
package com.dc.angry.google_pay;

import android.app.Activity;

import com.dc.angry.base.arch.action.Action2;
import com.dc.angry.base.arch.func.Func1;
import com.dc.angry.google_pay.util.IabHelper;
import com.dc.angry.google_pay.util.IabResult;
import com.dc.angry.google_pay.util.Purchase;

import java.util.ArrayList;

/**
 * Play 结算能力
 */
public interface IGooglePlay {
    void queryAsync(boolean queryDetails, Action2<IabResult, Func1<Purchase, String>> listener);

    ArrayList<String> querySkuDetails(ArrayList<String> skus);

    void consumeAsync(Purchase purchase, Action2<Purchase, IabResult> listener);

    boolean isSetupDone();

    void setup(IabHelper.OnIabSetupFinishedListener listener);

    void startPay(Activity activity, String sku, int requestCode, IabHelper.OnIabPurchaseFinishedListener listener, String developerPayload);
}
