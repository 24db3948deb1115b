/*
 * Builds payment requests for the gateway service, sends them, and turns the replies into order
 * ids or pay exceptions. It creates orders, checks purchases against the order center and against
 * the older sync endpoint. A price check can run before remote localized prices are loaded. In
 * that case it records the provider, order id and pay id in a map that is saved to preferences,
 * and a later sendLocalizationPriceDirtyDatum call reports each recorded order's remote price and
 * drops entries the server accepts. The two convertError methods map the failures of these tasks
 * onto pay exceptions.
 */
package com.dc.angry.inner.service.helper;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.IProductManager;
import com.dc.angry.api.service.external.IAccountService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.helper.IErrorMsgHelper;
import com.dc.angry.api.service.helper.IPayHelper;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.common.ConvertUtils;
import com.dc.angry.utils.common.DeviceUtil;
import com.dc.angry.utils.common.ThreadUtils;
import com.dc.angry.utils.common.TypeUtil;
import com.dc.angry.utils.log.Agl;
import com.dc.angry.utils.sp.PreferManager;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@ServiceProvider(IPayHelper.class)
public class PayHelper implements IPayHelper {
  @FindService IAccountService mAccountService;
  @FindService IGatewayService mGatewayService;
  @FindService IDeviceService  mDeviceService;
  @FindService IErrorMsgHelper mErrMsgHelper;
  /**
   * Maps provider to (order id to pay id) for orders whose localized price has not been reported
   * yet; it is stored as JSON under the "price_dirty_datum" preference key.
   */
  private Map<String, Map<String, String>> locationPriceDirtyDatum = new HashMap<>();

  /**
   * Replaces the in-memory map with the saved copy, or with an empty map when nothing has been
   * saved.
   */
  void onStart() {
    String json = PreferManager.get("price_dirty_datum", "");
    if (!TextUtils.isEmpty(json)) {
      // Builds the nested Map<String, Map<String, String>> type so fastjson returns typed inner
      // maps rather than plain JSON objects.
      Type type = TypeUtil.createPType(Map.class, String.class, TypeUtil.createPType(Map.class, String.class, String.class));
      locationPriceDirtyDatum = JSON.parseObject(json, type);
    } else {
      locationPriceDirtyDatum = new HashMap<>();
    }
  }

  /**
   * Rewrites the whole map on every call, so each write costs more as pending entries grow.
   */
  private void save() {
    if (locationPriceDirtyDatum != null) {
      PreferManager.set("price_dirty_datum", JSON.toJSONString(locationPriceDirtyDatum));
    }
  }

  /**
   * Synchronized on this instance, the same lock the sync success callback takes, so adds and
   * removes on the shared map do not interleave. Recording an order id that is already present
   * replaces its pay id.
   */
  private synchronized void insert(final String provider, String orderId, String payId) {
    Map<String, String> dirties = locationPriceDirtyDatum.get(provider);
    if (dirties == null) {
      dirties = new HashMap<>();
    }

    dirties.put(orderId, payId);
    // The put is needed when the inner map was just created; for an existing one it stores the
    // same instance again.
    locationPriceDirtyDatum.put(provider, dirties);
    save();
  }

  /**
   * Returns at once and does the work on a cached pool thread. Only pending orders whose pay id is
   * a key of productInfoMap are sent; the others stay recorded for a later call.
   */
  @Override
  public void sendLocalizationPriceDirtyDatum(final String provider, final Map<String, IPayService.NativeProductInfo> productInfoMap) {
    ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<Object>() {
      @Override
      public void exec() {
        // The success callbacks remove entries from this same inner map instance, so later reads
        // and saves see the removals.
        final Map<String, String> dirtyDatums = locationPriceDirtyDatum.get(provider);
        if (dirtyDatums != null && dirtyDatums.size() > 0) {
          // iterate over a copy, the success callback removes entries from the map
          for (String orderId : new HashSet<>(dirtyDatums.keySet())) {
            String payId = dirtyDatums.get(orderId);
            final IPayService.NativeProductInfo info = productInfoMap.get(payId);
            if (info != null) {
              IGatewayService.GatewayRequestInfo reqInfo = new IGatewayService.GatewayRequestInfo();
              reqInfo.servicePath = "thirdpartcenter";
              reqInfo.httpPath = "sync/UpdateSp";
              JSONObject jsonObject = new JSONObject();
              jsonObject.put("order_id", orderId);
              jsonObject.put("sp_amount", info.remoteAmount);
              jsonObject.put("sp_currency", info.remoteCurrency);
              reqInfo.setBody(jsonObject.toJSONString());

              // Only onSuccess is handled here, so an order whose request fails stays recorded and
              // is sent again by the next call.
              mGatewayService.distribute(reqInfo).await(new Tasker.StubAwait<IGatewayService.GatewayRespondInfo>() {
                @Override
                public void onSuccess(IGatewayService.GatewayRespondInfo respond) {
                  synchronized (PayHelper.this) {
                    dirtyDatums.remove(orderId);
                    // Stores the inner map back under the provider even when it is now empty, and
                    // save persists that empty map.
                    locationPriceDirtyDatum.put(provider, dirtyDatums);
                    save();
                  }
                }
              });

              // Waits 100 ms after each request that is sent, so three matching orders take about
              // 300 ms before the loop ends.
              try {
                Thread.sleep(100);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }
        }
      }
    });
  }

  /**
   * Builds the order body, sends it to order/CreateOrder, and yields the server's order_id. A
   * failed response, or a successful one without an order_id, fails the task with a
   * PayCenterException.
   */
  @Override
  public ITask<String> createOrder(final String provider, final IPayService.NativeProductInfo info, final IPayService.Role role, final JSONObject payload, final String payId, final IProductManager productService) {
    return Tasker.just(() -> {
      JSONObject body = new JSONObject();

      body.put("role_id",    role.roleId);
      body.put("server_id",  role.serverId);

      body.put("product_id", info.productId);
      body.put("pay_id",     payId);

      body.put("amount",     info.configAmount);
      body.put("currency",   info.configCurrency);
      body.put("device_id",  mDeviceService.getDcDeviceId());

      JSONObject channel = new JSONObject();
      channel.put("roleName", role.roleName);
      channel.put("goodsName", info.productName);
      body.put("channel", channel.toJSONString());

      // A null payload is sent as an empty string rather than the key being left out.
      body.put("payload", payload == null ? "" : payload.toJSONString());


      JSONObject reserve = DeviceUtil.packetDeviceInfo();
      // Joins amount and currency with no separator, so "0.99" and "USD" become "0.99USD".
      reserve.put("remote_amount_crrency", info.remoteAmount + info.remoteCurrency);
      body.put("reserve", reserve.toString());

      // 默认 sp_amount 和 sp_currency 为空
      String remoteAmount = "";
      String remoteCurrency = "";
      // Remote price values are used only when the product list was refreshed from remote;
      // otherwise empty values go to fillLocalizationCurrency.
      if (productService.isProductUpdatedFromRemote()) {
        remoteAmount = info.remoteAmount;
        remoteCurrency = info.remoteCurrency;
      }
      fillLocalizationCurrency(provider, body, remoteAmount, remoteCurrency);

      IGatewayService.GatewayRequestInfo reqInfo = new IGatewayService.GatewayRequestInfo();
      reqInfo.servicePath = "thirdpartcenter";
      reqInfo.httpPath    = "order/CreateOrder";
      reqInfo.setBody(body.toJSONString());
      return reqInfo;
    }).taskMap(mGatewayService::distribute)
      .map(gatewayRespond -> {
          if (gatewayRespond.isSuccess()) {
            String dcOrderId = gatewayRespond.getData().getString("order_id");
            if (!TextUtils.isEmpty(dcOrderId)) {
              return dcOrderId;
            }
          }
          // Integer.parseInt takes the response code string, so the exception carries a numeric
          // code.
          throw new PayCenterException(Integer.parseInt(gatewayRespond.getCode()), gatewayRespond.getInfo());
      })
      .toTask();
  }

  /**
   * 填充本地化货币异化数据
   * @param provider
   * @param request
   * @param remoteAmount
   * @param remoteCurrency
   */
  private void fillLocalizationCurrency(String provider, JSONObject request, String remoteAmount, String remoteCurrency) {
    // For these three providers the sp keys are removed and no reliable_price is added. The shown
    // callers never set those keys before this call, so in effect they are just left out.
    if ("bazaar".equals(provider) || "huawei".equals(provider) || "xiaomi".equals(provider)) {
      request.remove("sp_amount");
      request.remove("sp_currency");
    } else {
      request.put("sp_amount", remoteAmount);
      request.put("sp_currency", remoteCurrency);
      request.put("reliable_price", "1");
      // The parse result is ignored; the parse only tests whether remoteAmount is numeric. "0.99"
      // passes and adds nothing, while "1,99" with "EUR" fails and adds sp_amount_currency
      // "1,99EUR".
      try {
        Float.parseFloat(remoteAmount);
      } catch (NumberFormatException e) {
        request.put("sp_amount_currency", remoteAmount + remoteCurrency);
      }
    }
  }

  /**
   * @param sign
   * @param receipt
   * @return 成功时返回服务端的 order_id; 失败时若 createOrderNow 为 true 则返回 fallbackOrderId, 否则抛出异常
   */
  @Override
  public ITask<String> checkConsumeTypeOrder(final String payProviderName,
                                             final String dcOrderId,
                                             final String payId,
                                             final String sign,
                                             final String receipt,
                                             final String fallbackOrderId,
                                             final boolean createOrderNow,
                                             final String httpPathApi,
                                             final IProductManager productService) {
    // Sends sign and receipt together with the localized price to the endpoint the caller names in
    // httpPathApi.
    return Tasker.just(() -> {
      IGatewayService.GatewayRequestInfo reqInfo;
      JSONObject body = new JSONObject();

      body.put("sign", sign);
      body.put("receipt", receipt);

      String remoteAmount = "";
      String remoteCurrency = "";
      IPayService.NativeProductInfo remoteProduct = productService.getProductInfoByPayId(payId);
      // When remote prices are not loaded or the pay id is unknown, the order is recorded for a
      // later sync and the request still goes out without price values. The recording happens when
      // the task runs, before the response arrives.
      if (!productService.isProductUpdatedFromRemote() || remoteProduct == null) {
        insert(payProviderName, dcOrderId, payId); // 本地价格数据不可用, 先记录下来, 之后再同步
        Agl.d("gcc: " + " insert dirty order data {provider:" + payProviderName + ", orderId:" + dcOrderId + ", payId:" + payId + "}");
      } else {
        remoteAmount = remoteProduct.remoteAmount;
        remoteCurrency = remoteProduct.remoteCurrency;
      }
      fillLocalizationCurrency(payProviderName, body, remoteAmount, remoteCurrency);

      reqInfo = new IGatewayService.GatewayRequestInfo();
      reqInfo.servicePath = "thirdpartcenter";
      reqInfo.httpPath    =  httpPathApi;
      reqInfo.setBody(body.toJSONString());
      return reqInfo;
    }).taskMap(mGatewayService::distribute).map(gatewayRespond -> {
        // order_id is read before the success flag is checked, so the data object is read on
        // failed replies too.
        String __dcOrderId__ = ConvertUtils.notNull(gatewayRespond.getData().getString("order_id"));
        // A reply counts as success only when both the success flag is set and the order id is
        // non-empty.
        if (gatewayRespond.isSuccess() && !TextUtils.isEmpty(__dcOrderId__)) {
          return __dcOrderId__;
        }
        if (createOrderNow) {
          return fallbackOrderId;
        } else {
          throw new PayCenterException(Integer.parseInt(gatewayRespond.getCode()), gatewayRespond.getInfo());
        }
    }).toTask();
  }

  // 用老接口对单, 如果失败, 那么就直接返回传入的 dcAngrySpOrderId
  @Override
  public ITask<String> checkOldSDKOrder(final String sign, final String receipt, final String dcAngrySpOrderId) {
    // Form-encoded body in which receipt and sign are URL-encoded.
    return Tasker.just(() -> {
      StringBuilder body = new StringBuilder();

      body.append("receipt=").append(URLEncoder.encode(receipt));
      body.append("&")
          .append("sign=").append(URLEncoder.encode(sign));

      IGatewayService.GatewayRequestInfo reqInfo;
      reqInfo = new IGatewayService.GatewayRequestInfo();
      // Uses the transcenter service rather than thirdpartcenter like the other requests.
      reqInfo.servicePath = "transcenter";
      reqInfo.httpPath    = "sync";
      reqInfo.setBody(body.toString());
      return reqInfo;
    }).taskMap(mGatewayService::distribute).map(gatewayRespond -> {
      // Success is taken from errCode "0" in the raw body, not from isSuccess as in the other
      // methods.
      boolean success = "0".equals(gatewayRespond.getBodyAsObject().getString("errCode"));
      String dcOrderId = "";
      if (success) dcOrderId = ConvertUtils.notNull(gatewayRespond.getData().getString("order_id"));
      if (!TextUtils.isEmpty(dcOrderId)) {
        return dcOrderId;
      }

      // A failed or empty reply in this step falls back to the caller's id and never throws.
      return dcAngrySpOrderId;
    }).toTask();
  }

  /**
   * A PayCenterException becomes a create-order order-center error that keeps its code and info. A
   * GatewayEx is mapped by its code, with unlisted codes becoming a general gateway error. Any
   * other throwable is returned unchanged.
   */
  @Override
  public Throwable convertErrorForCreateOrder(Throwable err) {
    if(err instanceof PayCenterException) {
      PayCenterException ex = (PayCenterException) err;
      return IPayService.PayExFactory.PAY_CREATE_PCENTER_ERROR.create(err, ex.getCode(), ex.getInfo());
    }
    if(err instanceof IGatewayService.GatewayEx) {
      IGatewayService.GatewayEx ge = (IGatewayService.GatewayEx) err;
      switch (ge.getCode()) {
        case 204001:
          return IPayService.PayExFactory.PAY_CREATE_GATEWAY_DISCONNECT.create(err);
        case 204104:
          return IPayService.PayExFactory.PAY_CREATE_TOKEN_ERROR.create(err);
        case 204102:
          return IPayService.PayExFactory.PAY_CREATE_GATEWAY_IP_BANNED.create(err);
        default:
          return IPayService.PayExFactory.PAY_CREATE_GATEWAY_ERROR.create(err);
      }
    }

    return err;
  }

  /**
   * Applies the same mapping as convertErrorForCreateOrder with the check-order variants, so a new
   * gateway code needs a case in both methods.
   */
  @Override
  public Throwable convertErrorForCheckOrder(Throwable err) {
    if(err instanceof PayCenterException) {
      PayCenterException ex = (PayCenterException) err;
      return IPayService.PayExFactory.PAY_CHECK_PCENTER_ERROR.create(err, ex.getCode(), ex.getInfo());
    }
    if(err instanceof IGatewayService.GatewayEx) {
      IGatewayService.GatewayEx ge = (IGatewayService.GatewayEx) err;
      switch (ge.getCode()) {
        case 204001:
          return IPayService.PayExFactory.PAY_CHECK_GATEWAY_DISCONNECT.create(err);
        case 204104:
          return IPayService.PayExFactory.PAY_CHECK_TOKEN_ERROR.create(err);
        case 204102:
          return IPayService.PayExFactory.PAY_CHECK_GATEWAY_IP_BANNED.create(err);
        default:
          return IPayService.PayExFactory.PAY_CHECK_GATEWAY_ERROR.create(err);
      }
    }

    return err;
  }
}
