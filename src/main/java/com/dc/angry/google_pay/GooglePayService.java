/*
 * Provides Google Play payments as the IPayService registered under "google". onLoad reads the
 * public key and product map from config. onStart sets up the IGoogle facade, forwards activity
 * results to it, builds a product manager and a pay task that share it, and loads products from
 * config. On the first gateway connection it refreshes products from the remote source and
 * auto-consumes orders. Each public method checks the session and its input, maps client product
 * ids to native ones through the product manager, and delegates to the pay task. Because
 * productManager and payTask are null until onStart, onLoad and onStart must run before any public
 * call.
 */
package com.dc.angry.google_pay;

import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.aop.ano.MonitorField;
import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.interfaces.IPayTask;
import com.dc.angry.api.interfaces.gateway.IGatewayTcpMonitor;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.google_pay.util.Purchase;

import java.util.ArrayList;
import java.util.List;

@ServiceProvider(value = IPayService.class, extra = "google")
class GooglePayService implements IPayService {
    // for auto inject
    @FindService
    IGoogle                 google;
    @FindService
    IAndroidService         androidService;
    @FindService
    IUserService            mUserService;
    @FindService
    IGatewayInnerService    mInternalNetEvent;

    // for manually load
    private IPayTask<Purchase>     payTask;
    private IGoogleProductManager  productManager;

    /**
     * Set by onLoad and handed to the product manager in onStart.
     */
    @MonitorField
    private JSONObject             productMap;
    private String                 pKey;

    /**
     * Expected shape: {"google_pay_config":{"public_key":...},"product_map":{...}}; a missing
     * google_pay_config leaves payConfig null and makes the getString call throw.
     */
    void onLoad(@ConfigName("plugin_pay_google") JSONObject configuration) {
        JSONObject payConfig = configuration.getJSONObject("google_pay_config");
        pKey = payConfig.getString("public_key");

        this.productMap = configuration.getJSONObject("product_map");
    }

    void onStart() {
        // init google facade
        google.init(androidService.getApplication(), pKey);

        // handle activity result
        androidService.getLifeCycle().register(IAndroidLifeCycle.Type.OnActivityResult, onActivityResult);

        // init pay manager
        productManager = new GoogleProductManager(google);
        // The pay task gets the same product manager instance that this service uses for id
        // mapping.
        payTask        = new GooglePayTask(google, productManager);

        // product
        productManager.updateNativeProductFromConfig(productMap);
        // A one-shot monitor: after the first connection it removes itself, so the refresh and
        // auto-consume run only once.
        mInternalNetEvent.registerGatewayMonitor(new IGatewayTcpMonitor.DefaultGatewayTcpMonitor() {
            @Override
            public void onConnected() {
                productManager.updateNativeProductFromRemote();
                payTask.autoConsumeOrders();

                // only needed once, after the first connection
                mInternalNetEvent.unregisterGatewayMonitor(this);
            }
        });
    }

    /**
     * Kept in a field so onUnload can pass the same reference to unregister.
     */
    private Action1<Object[]> onActivityResult = args -> {
        // The request code, result code and Intent are all forwarded, and IGoogle decides whether
        // the result belongs to it; its boolean return is ignored.
        int    requestCode = (Integer) args[0];
        int    resultCode  = (Integer) args[1];
        Intent data        = (Intent)  args[2];
        google.handleActivityResult(requestCode, resultCode, data);
    };

    void onUnload() {
        androidService.getLifeCycle().unregister(IAndroidLifeCycle.Type.OnActivityResult, onActivityResult);
    }

    @Override
    public ITask<Boolean> checkUnconsumedOrder(String clientProductId) {
        // Both checks fail fast with a task already in error, before any product lookup.
        if (TextUtils.isEmpty(mUserService.getSessionToken())) {
            return Tasker.error(PayExFactory.PAY_NOT_LOGIN.create());
        }

        if (TextUtils.isEmpty(clientProductId)) {
            return Tasker.error(PayExFactory.PAY_PARAM_ERROR.create());
        }

        // mapProductIdToPayId runs now, while the task is built; a null mapping becomes
        // PAY_PARAM_ERROR with code 931 once the task runs.
        return Tasker.just(productManager.mapProductIdToPayId(clientProductId))
                .map(payProductId -> {
                    if (payProductId == null) {
                        throw PayExFactory.PAY_PARAM_ERROR.create(Integer.valueOf(931));
                    }

                    return payProductId;
                })
                .taskMap(payTask::checkUnconsumedOrder)
                .toTask();
    }

    @Override
    public ITask<String> consumeOrder(String clientProductId) {
        if (TextUtils.isEmpty(mUserService.getSessionToken())) {
            return Tasker.error(PayExFactory.PAY_NOT_LOGIN.create());
        }

        if (TextUtils.isEmpty(clientProductId)) {
            return Tasker.error(PayExFactory.PAY_PARAM_ERROR.create());
        }

        // The supplier form delays the conversion until the task runs, unlike pay, which converts
        // while building the task.
        return Tasker.just(() -> {
            ClientProduct clientProduct = new ClientProduct();
            clientProduct.productId = clientProductId;
            return productManager.convertAsNativeProduct(clientProduct);
        }).taskMap(payTask::consumeOrder).toTask();
    }

    @Override
    public ITask<String> pay(ClientProduct clientProduct, Role role, JSONObject extra) {
        if (TextUtils.isEmpty(mUserService.getSessionToken())) {
            return Tasker.error(PayExFactory.PAY_NOT_LOGIN.create());
        }

        if (checkProductInvalid(clientProduct) || checkRoleInfoInvalid(role)) {
            return Tasker.error(PayExFactory.PAY_PARAM_ERROR.create());
        }

        // A null extra becomes an empty object, and the copy is effectively final so the lambda
        // can capture it.
        if (extra == null) extra = new JSONObject();
        JSONObject finalExtra = extra;

        // map product and pay task.
        return Tasker.just(productManager.convertAsNativeProduct(clientProduct))
                .taskMap(product -> payTask.doPay(product, role, finalExtra))
                .toTask();
    }

    @Override
    public List<ProductLocalizePrice> getProductLocalizePrice(List<String> productIdList) {
        // A null list gives an empty list rather than reaching the product manager.
        if (productIdList == null) return new ArrayList<>();
        return productManager.getProductLocalizePrice(productIdList);
    }

    private boolean checkProductInvalid(ClientProduct product) {
        return (product == null || TextUtils.isEmpty(product.productId));
    }

    /**
     * Any null role, or an empty roleId, roleName or serverId, makes the role invalid.
     */
    private boolean checkRoleInfoInvalid(Role role) {
        return (
            role == null ||
            TextUtils.isEmpty(role.roleId) ||
            TextUtils.isEmpty(role.roleName) ||
            TextUtils.isEmpty(role.serverId)
        );
    }

}
