/*
 * Implements IGoogle by passing each call to an IabHelper created in init, so init must run before
 * any other method or iabHelper is null. Query and purchase first clear any async operation the
 * helper still marks as running, then start their own; results come back through the listeners the
 * caller supplies.
 */
package com.dc.angry.google_pay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.action.Action2;
import com.dc.angry.base.arch.func.Func1;
import com.dc.angry.google_pay.IGoogle;
import com.dc.angry.utils.log.Agl;

import java.util.ArrayList;

@ServiceProvider(IGoogle.class)
public class Google implements IGoogle {

    private IabHelper iabHelper;

    @Override
    public void init(Context context, String base64PublicKey) {
        iabHelper = new IabHelper(context, base64PublicKey);
    }

    @Override
    public void queryAsync(boolean isAsynInit, Action2<IabResult, Func1<Purchase, String>> resultFunc1Action2) {
        Agl.d("查询个人购买库存");
        // Clears the helper's in-progress flag so the new query does not meet a flag left by an
        // unfinished task.
        if (iabHelper.mAsyncInProgress) {
            iabHelper.flagEndAsync();
            Agl.e("已取消未完成的后台任务");
        }
        iabHelper.queryInventoryAsync(isAsynInit, (result, inventory) -> {
            // With no inventory the caller gets a null lookup; otherwise the lookup maps a SKU to
            // the inventory's purchase.
            resultFunc1Action2.call(result, inventory == null ? null : inventory::getPurchase);
        });
    }

    @Override
    public ArrayList<String> querySkuDetails(ArrayList<String> goodsIds) {
        Agl.d("查询商品信息");
        return iabHelper.queryAllSkuDetails(goodsIds);
    }

    @Override
    public void consumeAsync(Purchase purchase, Action2<Purchase, IabResult> al) {
        Agl.d("消耗订单");
        // Adapts the caller's Action2 to the helper's consume listener; purchase and result pass
        // through unchanged.
        iabHelper.consumeAsync(purchase, al::call);
    }

    @Override
    public boolean isSetupDone() {
        return iabHelper.returnSetupDone();
    }

    @Override
    public void setup(IabHelper.OnIabSetupFinishedListener listener) {
        iabHelper.startSetup(listener);
    }

    @Override
    public void startPay(Activity act, String goodId, int requestCode, IabHelper.OnIabPurchaseFinishedListener listener, String developerPayload) {
        Agl.d("开始购买");
        if (iabHelper.mAsyncInProgress) {
            iabHelper.flagEndAsync();
            Agl.d("已取消未完成的后台任务");
        }
        iabHelper.launchPurchaseFlow(act, goodId, requestCode, listener, developerPayload);
    }


    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return iabHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
