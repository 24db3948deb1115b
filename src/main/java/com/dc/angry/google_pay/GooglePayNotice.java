/*
 * Tracks which stage a Google purchase flow has reached, and sends pay events on the "GOOGLE"
 * channel through INotifyService. Callers advance the stage with the stage setters, and
 * errorHandle picks the failure event that fits the current stage. orderInfo collects the order id
 * and role id and is sent as the payload of most events. The notify service is looked up on first
 * use and cached.
 */
package com.dc.angry.google_pay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.google_pay.util.Purchase;
import com.dc.angry.utils.common.StringUtils;

public class GooglePayNotice {
    /**
     * The stages follow the flow order create, pay, check, consume; errorHandle picks an event by
     * stage.
     */
    private static final int STAGE_ORIGIN = 0;
    private static final int STAGE_CREATE_ORDER = 1;
    private static final int STAGE_PAY_ORDER = 2;
    private static final int STAGE_CHECK_ORDER = 3;
    private static final int STAGE_CONSUME_ORDER = 4;

    /**
     * A new instance starts at ORIGIN, where errorHandle sends nothing.
     */
    private int stage = STAGE_ORIGIN;

    /**
     * One JSONObject is reused across events; each update overwrites its key in place.
     */
    private JSONObject orderInfo;
    private INotifyService notifyService;

    public GooglePayNotice() {
        this.orderInfo = new JSONObject();
    }

    public void createOrderStage() {
        stage = STAGE_CREATE_ORDER;
    }

    public void payOrderStage() {
        stage = STAGE_PAY_ORDER;
    }

    public void checkOrderStage() {
        stage = STAGE_CHECK_ORDER;
    }

    public void consumeOrderStage() {
        stage = STAGE_CONSUME_ORDER;
    }

    public void updateOrderId(String orderId) {
        orderInfo.put("orderId", orderId);
    }

    public void setupRoleId(String roleId) {
        orderInfo.put("roleId", roleId);
    }

    public void noticeStartPay() {
        getNotifyService().notify("pay_purchase_start", "GOOGLE", orderInfo);
    }

    /**
     * The order id is taken from the purchase's developer payload before the event is sent.
     */
    public void noticeOrderUnconsumed(Purchase purchase) {
        updateOrderId(purchase);
        getNotifyService().notify("pay_order_unconsumeorder", "GOOGLE", orderInfo);
    }

    public void noticeCreateFailed() {
        // This event sends null as its payload instead of orderInfo.
        getNotifyService().notify("pay_createorder_failed",  "GOOGLE",null);
    }

    public void noticePurchaseSuccess() {
        getNotifyService().notify("pay_purchase_success", "GOOGLE", orderInfo);
    }

    public void noticePurchaseCancel() {
        getNotifyService().notify("pay_purchase_cancel", "GOOGLE", orderInfo);
    }

    public void noticePurchaseFailed() {
        getNotifyService().notify("pay_purchase_failed", "GOOGLE", orderInfo);
    }

    private void noticeCheckOrderFailed() {
        getNotifyService().notify("pay_checkorder_failed", "GOOGLE", orderInfo);
    }

    private void noticeCheckOrderSuccess() {
        getNotifyService().notify("pay_checkorder_success", "GOOGLE", orderInfo);
    }

    /**
     * A result starting with "err" counts as a failure, and any other string, including "", counts
     * as success; e.g. "err_sign" gives pay_checkorder_failed. The stage then moves to consume
     * either way, so a later errorHandle sends nothing.
     */
    public void noticeCheckOrderResult(String result) {
        if (result.startsWith("err")){
            noticeCheckOrderFailed();
        }else{
            noticeCheckOrderSuccess();
        }
        consumeOrderStage();
    }

    /**
     * The payload may be JSON or a bare id: {"orderId":"A1"} and "A1" both store "A1", while JSON
     * without an orderId key stores null.
     */
    public void updateOrderId(Purchase purchase) {
        if (StringUtils.isValidJson(purchase.getDeveloperPayload())) {
            updateOrderId(JSON.parseObject(purchase.getDeveloperPayload()).getString("orderId"));
        } else {
            updateOrderId(purchase.getDeveloperPayload());
        }
    }

    public void errorHandle(Throwable throwable) {
        switch (stage) {
            case STAGE_CREATE_ORDER: {
                noticeCreateFailed();
                break;
            }
            case STAGE_PAY_ORDER: {
                // In the pay stage, a throwable that is not a DcEx sends no event at all.
                if (throwable instanceof DcEx) {
                    final DcEx ex = (DcEx) throwable;
                    final JSONObject extra = ex.getExtra();
                    // With no extra the code is -1, so the purchase-failed event is sent.
                    final int code = extra != null ? extra.getIntValue("ERR_NOTICE_CODE") : -1;
                    // -1005 marks a purchase cancelled by the user
                    if (code == -1005) {
                        noticePurchaseCancel();
                    } else {
                        noticePurchaseFailed();
                    }
                }
            }
            // Closes the pay-stage case after the block, which has no break of its own.
            break;
            case STAGE_CHECK_ORDER: {
                // Sends the same event as noticeCheckOrderFailed.
                getNotifyService().notify("pay_checkorder_failed", "GOOGLE", orderInfo);
                break;
            }

            // Default, consume and origin share one empty branch, so an error in these stages
            // sends no event.
            default:
            case STAGE_CONSUME_ORDER:
            case STAGE_ORIGIN:
                break;
        }

    }

    /**
     * The service is found on the first call and reused after that; it is looked up again only
     * while the result is still null.
     */
    private INotifyService getNotifyService() {
        if (notifyService == null) {
            notifyService = ServiceFinderProxy.findService(INotifyService.class);
        }
        return notifyService;
    }
}
