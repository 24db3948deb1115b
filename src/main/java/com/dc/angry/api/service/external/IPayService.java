/*
 * Declares the payment service. Order checks, consuming and paying run as asynchronous ITask
 * calls, while localized prices come back synchronously. Plain public-field classes carry
 * products, roles and prices. PayExFactory supplies the error family, where each constant holds
 * one code from 107001 to 107017 and builds a PayEx stamped with that same code. A caller that
 * catches a PayEx can therefore compare its getCode() against the factory constants to find which
 * case was raised.
 */
package com.dc.angry.api.service.external;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.IExFactory;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.task.ITask;

import java.util.List;

public interface IPayService {

    ITask<Boolean> checkUnconsumedOrder(String clientProductId);

    ITask<String> consumeOrder(String clientProductId);

    ITask<String> pay(ClientProduct product, Role role, JSONObject extra);

    /**
     * Returns a plain List rather than an ITask, so implementations must answer without an
     * asynchronous step.
     */
    List<ProductLocalizePrice> getProductLocalizePrice(List<String> productIds);

    /**
     * One store product: productId is the client's id, configPayId the store's id. The config
     * values come from product_map, the remote ones from the store.
     */
    class NativeProductInfo {
        public String productId;
        public String configPayId;
        public String configAmount;
        public String configCurrency;
        public String productName;
        public String remoteAmount;
        public String remoteCurrency;
    }

    class ClientProduct {
        public String productId;
    }

    class Role {
        public String roleId;
        public String roleName;
        public String serverId;
    }

    class ProductLocalizePrice {
        public String productId;
        public String amount;
        public String currency;
    }

    /**
     * Adds nothing to DcEx; the subclass type alone separates payment errors from other DcEx
     * errors.
     */
    class PayEx extends DcEx {
        public PayEx(int code, Throwable cause, Integer pluginCode, String pluginMessage, String describer) {
            super(code, cause, pluginCode, pluginMessage, describer);
        }
    }

    /**
     * A constant's getCode() always equals the code of every PayEx it builds. For example,
     * PAY_NOT_LOGIN.build(null, null, null, null) yields a PayEx whose getCode() is 107002.
     */
    enum PayExFactory implements IExFactory<PayEx> {
        PAY_UNKNOWN(107001),
        PAY_NOT_LOGIN(107002),
        PAY_CONNECT_THIRD_FAILED(107003),
        PAY_PARAM_ERROR(107004),
        PAY_UNCONSUMED_ITEM(107005),
        PAY_QUERY_UNCONSUMED_ERROR(107006),
        PAY_CREATE_PCENTER_ERROR(107007),
        PAY_CREATE_GATEWAY_DISCONNECT(107008),
        PAY_CREATE_GATEWAY_IP_BANNED(107009),
        PAY_CREATE_TOKEN_ERROR(107010),
        PAY_CREATE_GATEWAY_ERROR(107011),
        PAY_CHECK_PCENTER_ERROR(107012),
        PAY_CHECK_GATEWAY_DISCONNECT(107013),
        PAY_CHECK_GATEWAY_IP_BANNED(107014),
        PAY_CHECK_GATEWAY_ERROR(107015),
        PAY_CHECK_TOKEN_ERROR(107016),
        PAY_PURCHASE_ERROR(107017);

        private final int mCode;

        PayExFactory(int code) {
            mCode = code;
        }

        @Override
        public int getCode() {
            return mCode;
        }

        @Override
        public PayEx build(Throwable cause, Integer pluginCode, String pluginMessage, String describer) {
            // The plugin code and message pass straight through to DcEx, so getExtra on the result
            // is null unless pluginCode was given.
            return new PayEx(mCode, cause, pluginCode, pluginMessage, describer);
        }
    }
}
