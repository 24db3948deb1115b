/*
 * Stands in for the billing service by answering every IGoogle call from one JSON object set
 * through init(JSONObject), which must be called before any other method because source starts
 * null. Each method reads a section named after itself, builds IabResult and Purchase values from
 * its fields and hands them to the listener at once on the calling thread, so no store is
 * contacted and the arguments passed in are ignored.
 */
package com.dc.angry.google_pay.mock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.action.Action2;
import com.dc.angry.base.arch.func.Func1;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.google_pay.IGoogle;
import com.dc.angry.google_pay.util.IabHelper;
import com.dc.angry.google_pay.util.IabResult;
import com.dc.angry.google_pay.util.Purchase;

import java.util.ArrayList;

@ServiceProvider(value = IGoogle.class, initialType = InitialType.CLOSE, extra = "-1")
public class GoogleMock implements IGoogle {

    /**
     * Canned responses keyed by method name, e.g. {"setup":{"code":0,"msg":"ok"}}; a missing
     * section makes getJSONObject return null and the method fail with a NullPointerException.
     */
    private JSONObject source;

    public void init(JSONObject source) {
        this.source = source;
    }

    @Override
    public void init(Context context, String base64PublicKey) {
    }

    @Override
    public void queryAsync(boolean queryItemDetails, Action2<IabResult, Func1<Purchase, String>> queryFinishedListener) {
        JSONObject jsonObject = source.getJSONObject("queryAsync");
        JSONObject purchase = jsonObject.getJSONObject("purchase");
        JSONObject result = jsonObject.getJSONObject("result");
        try {
            // The lookup passed on ignores the SKU it is given and returns this same purchase for
            // every product.
            Purchase purchase1 = new Purchase(purchase.getString("type"),
                    purchase.getString("info"),
                    purchase.getString("sign"));
            queryFinishedListener.call(new IabResult(result.getIntValue("code"), result.getString("msg")),
                    s -> purchase1);
        } catch (JSONException e) {
            // A fastjson JSONException from building the purchase or from inside the listener is
            // only printed, so the caller gets no result.
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList<String> querySkuDetails(ArrayList<String> goodsIds) {
        // No SKU details are mocked; callers get null.
        return null;
    }

    @Override
    public void consumeAsync(Purchase purchase, Action2<Purchase, IabResult> listener) {
        // The purchase argument is not used; the listener receives the canned purchase from the
        // consumeAsync section.
        JSONObject jsonObject = source.getJSONObject("consumeAsync");
        JSONObject purchase1 = jsonObject.getJSONObject("purchase");
        JSONObject result = jsonObject.getJSONObject("result");
        try {
            listener.call(new Purchase(purchase1.getString("type"),
                            purchase1.getString("info"),
                            purchase1.getString("sign")),
                    new IabResult(result.getIntValue("code"), result.getString("msg"))
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean isSetupDone() {
        // Reads {"isSetupDone":{"status":true}}; fastjson returns a Boolean here, so a missing
        // status fails on unboxing.
        return source.getJSONObject("isSetupDone").getBoolean("status");
    }

    @Override
    public void setup(IabHelper.OnIabSetupFinishedListener listener) {
        JSONObject setup = source.getJSONObject("setup");
        listener.onIabSetupFinished(new IabResult(setup.getIntValue("code"), setup.getString("msg")));
    }

    @Override
    public void startPay(Activity act, String goodId, int requestCode,
                         IabHelper.OnIabPurchaseFinishedListener listener, String developerPayload) {
        JSONObject startPay = source.getJSONObject("startPay");
        JSONObject purchase = startPay.getJSONObject("purchase");
        JSONObject result = startPay.getJSONObject("result");
        try {
            Purchase purchase1 = new Purchase(purchase.getString("type"),
                    purchase.getString("info"),
                    purchase.getString("sign"));
            listener.onIabPurchaseFinished(new IabResult(result.getIntValue("code"), result.getString("msg")), purchase1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Reports every activity result as handled.
        return true;
    }
}
