/*
 * Implements Facebook login, sharing and app-event tracking through the Facebook SDK for the
 * service interfaces declared on the class. onLoad keeps the app id from config. onStart registers
 * two Android lifecycle handlers: OnCreate initializes the SDK and creates the callback managers,
 * share dialog and event logger, and OnActivityResult forwards results to those managers.
 * getUidAndToken and share hand their await to a callback object that completes it when the SDK
 * reports back, so onLoad, onStart and the OnCreate event must all have happened before these
 * calls. The four @FindService fields are filled in from outside the class.
 */
package com.dc.angry.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.api.service.internal.ISocialService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.plugin_lsm_facebook.monitor.IFacebookMonitor;
import com.dc.angry.utils.log.Agl;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers this one class under five interfaces with the extra "facebook", and under
 * IFacebookMonitor with no extra given.
 */
@ServiceProviders(
        {
                @ServiceProvider(
                        extra = "facebook",
                        value = ISocialService.class
                ),
                @ServiceProvider(
                        extra = "facebook",
                        value = IShareService.class
                ),
                @ServiceProvider(
                        extra = "facebook",
                        value = ILoginService.class
                ),
                @ServiceProvider(
                        extra = "facebook",
                        value = IMonitorService.class
                ),
                @ServiceProvider(
                        extra = "facebook",
                        value = IPluginUniqueService.class
                ),
                @ServiceProvider(
                        value = IFacebookMonitor.class
                ),

        }
)
class FacebookService implements ISocialService, IShareService,
        ILoginService,IFacebookMonitor,IPluginUniqueService {


    // Assigned by the setters in the Provider class's findings; nothing in this class assigns any
    // of the four @FindService fields.
    @FindService
    IPackageInnerService mPackageInnerService;


    // Supplies the lifecycle registry, application and activity. onStart dereferences it, so it
    // must be set before onStart runs.
    @FindService
    IAndroidService androidService;

    // Found under the path "helper/login". login() passes it the UidAndToken and routes every
    // error through it.
    @FindService
    ILoginHelper mLoginHelper;

    // Receives the social_login_start and social_login_end notices from login().
    @FindService
    INotifyService mNotifyService;

    // Set by onLoad and read by the OnCreate handler and getPluginExtraInfo; it stays null until
    // onLoad runs.
    private String appId;

    // Holds at most one pending login await, and each getUidAndToken call overwrites it.
    private MyFacebookCallback loginCallback = new MyFacebookCallback();
    // Null until OnCreate; the activity-result handler checks for that before forwarding.
    private CallbackManager loginCallbackManager;


    // Passed when the share dialog registers its callback and used again to filter activity
    // results, so only results with this request code reach shareCallbackManager.
    private static final int SHARE_REQUEST_CODE = 10086;
    private CallbackManager shareCallbackManager;
    // Null until OnCreate and bound to the activity current at that moment; share() calls show on
    // it.
    private ShareDialog shareDialog;
    private FBShareCallback shareCallback = new FBShareCallback();

    // Null until OnCreate; every track method skips logging while it is null, so those events are
    // dropped.
    private AppEventsLogger mLogger;

    // Reads app_id from the facebook_config object; with fastjson, a missing key leaves appId
    // null.
    void onLoad(@ConfigName("facebook_config") JSONObject config) {
        appId = config.getString("app_id");
    }

    void onStart() {
        // Sets the application id before sdkInitialize so the SDK starts with it. The share dialog
        // and logger take the activity as it is when OnCreate fires.
        androidService.getLifeCycle().register(IAndroidLifeCycle.Type.OnCreate, objects -> {

            FacebookSdk.setApplicationId(appId);
            FacebookSdk.sdkInitialize(androidService.getApplication());
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            AppEventsLogger.activateApp(androidService.getApplication());

            loginCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(loginCallbackManager, loginCallback);

            shareCallbackManager = CallbackManager.Factory.create();
            shareDialog = new ShareDialog(androidService.getActivity());
            shareDialog.registerCallback(shareCallbackManager, shareCallback, SHARE_REQUEST_CODE);

            mLogger = AppEventsLogger.newLogger(androidService.getActivity());
        });


        // objects holds the request code, result code and Intent in that order. The login manager
        // receives every result, while the share manager receives only results with
        // SHARE_REQUEST_CODE.
        androidService.getLifeCycle().register(IAndroidLifeCycle.Type.OnActivityResult, objects -> {
            if(loginCallbackManager != null) {
                loginCallbackManager.onActivityResult((int) objects[0], (int) objects[1], (Intent) objects[2]);
            }
            if(shareCallbackManager != null) {
                if((int) objects[0] == SHARE_REQUEST_CODE) {
                    shareCallbackManager.onActivityResult((int) objects[0], (int) objects[1], (Intent) objects[2]);
                }
            }
        });
    }

    // Logs out first so the SDK runs a fresh login, then parks the await in loginCallback and
    // starts a read-permission login for public_profile. MyFacebookCallback completes the await
    // with a UidAndToken or a SocialEx.
    @Override
    public ITask<UidAndToken> getUidAndToken() {
        LoginManager.getInstance().logOut();
        return Tasker.empty()
                .hookMap((o, await) -> {
                    loginCallback.callBack = await;
                    LoginManager.getInstance().logInWithReadPermissions(
                            androidService.getActivity(),
                            Collections.singletonList("public_profile"));
                })
                .toTask();

    }

    // A null shareInfo fails at once with SHARE_PARAM_ERROR. Otherwise a shareType of "link", in
    // any letter case, shares shareData as a URL, and any other type treats shareData as an image
    // file path. The await is parked in shareCallback for FBShareCallback to complete.
    @Override
    public ITask<String> share(ShareInfo shareInfo) {
        if(shareInfo == null) {
            return Tasker.error(ShareExFactory.SHARE_PARAM_ERROR.create());
        }

        return Tasker.empty()
                .hookMap((o, await) -> {
                    shareCallback.callBack = await;

                    if ("link".equalsIgnoreCase(shareInfo.shareType)) {

                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(shareInfo.shareData))
                                .build();

                        shareDialog.show(content);
                    } else {

                        // decodeFile gives null when the path cannot be decoded as an image.
                        Bitmap image = BitmapFactory.decodeFile(shareInfo.shareData);
                        SharePhoto photo = new SharePhoto.Builder()
                                .setBitmap(image)
                                .build();
                        SharePhotoContent content = new SharePhotoContent.Builder()
                                .addPhoto(photo)
                                .build();

                        shareDialog.show(content);
                    }
                })
                .doOnError(throwable -> {

                    // Maps SDK failures to share errors, wrapping the original: SOCIAL_ERROR
                    // becomes SHARE_THIRD_ERROR, and any other SocialEx, such as the SOCIAL_CANCEL
                    // from a user cancel, becomes SHARE_THIRD_CANCEL. Any other throwable becomes
                    // SHARE_UNKNOWN.
                    if(throwable instanceof SocialEx) {
                        SocialEx ex = (SocialEx) throwable;
                        if(ex.getCode() == SocialExFactory.SOCIAL_ERROR.getCode()) {
                            throwable = ShareExFactory.SHARE_THIRD_ERROR.create(throwable);
                        } else {
                            throwable = ShareExFactory.SHARE_THIRD_CANCEL.create(throwable);
                        }
                    } else {
                        throwable = ShareExFactory.SHARE_UNKNOWN.create(throwable);
                    }

                    return Tasker.error(throwable);
                })
                .toTask();
    }

    // Builds a new map on each call; app_id is null when onLoad has not run.
    @Override
    public Map<String, String> getPluginExtraInfo() {
        Map<String, String> info = new HashMap<>();
        info.put("app_id", appId);
        return info;
    }

    // Chains the start notice, the Facebook login, the login helper's social login with the
    // UidAndToken, then the end notice. The end notice is sent only on success, and any error
    // along the chain goes to doOnErrorForLogin.
    @Override
    public ITask<String> login() {
        return Tasker.just(() -> {
                    mNotifyService.notify("social_login_start", "FACEBOOK", null);
                    return null;
                })
                .taskMap(placeholder -> getUidAndToken())
                .taskMap(mLoginHelper::socialLogin)
                .map(socialToken -> {
                    mNotifyService.notify("social_login_end", "FACEBOOK", null);
                    return socialToken;
                })
                .doOnError(mLoginHelper::doOnErrorForLogin)
                .toTask();
    }

    // Dispatches on trackName: "pay" logs a purchase, "level" logs an achieved-level event, and
    // any other name is logged as a custom event under that name.
    @Override
    public void doMonitor(String trackName, String trackId, JSONObject data) {
        Agl.d("FacebookService doMonitor trackName = " + trackName + ", trackId = " + trackId + ", data = " + data);
        if("pay".equals(trackName)) {
            trackPayEvent(data);
        } else if("level".equals(trackName)) {
            trackLevelEvent(data);
        } else {
            trackOtherEvent(trackName, data);
        }
    }

    // A missing revenue or currency falls back to -1 and USD, so {revenue: 1.5} logs 1.5 USD and
    // null data logs -1 USD. Currency.getInstance is reached only when the logger exists, and it
    // throws on a currency code it does not recognize.
    private  void trackPayEvent(JSONObject data) {
        float revenue = -1.0F;
        String currency = "USD";
        if(data != null) {
            if(data.containsKey("revenue")) {
                revenue = data.getFloatValue("revenue");
            }

            if(data.containsKey("currency")) {
                currency = data.getString("currency");
            }
        }

        if(mLogger != null) {
            mLogger.logPurchase(
                    new BigDecimal(revenue),
                    Currency.getInstance(currency));
        }

    }

    // Every data value becomes a string parameter: null becomes the empty string and others go
    // through toString, so {a: 1, b: null} gives a="1" and b="".
    private  void trackOtherEvent(String type, JSONObject data) {
        Bundle params = new Bundle();

        if(data != null) {
            for(Map.Entry<String, Object> e : data.entrySet()) {
                if(e.getValue() == null) {
                    params.putString(e.getKey(), "");
                } else {
                    params.putString(e.getKey(), e.getValue().toString());
                }
            }
        }

        if(mLogger != null) {
            mLogger.logEvent(type, params);
        }
    }

    // Forwards only level_value, as the SDK level parameter, and drops every other key. The event
    // is logged even when level_value is absent.
    private  void trackLevelEvent(JSONObject data) {
        Bundle params = new Bundle();

        if(data != null) {
            if(data.containsKey("level_value")) {
                params.putString(AppEventsConstants.EVENT_PARAM_LEVEL, data.getString("level_value"));
            }
        }

        if(mLogger != null) {
            mLogger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, params);
        }
    }



    // Static, so it reaches the service only through callBack, which getUidAndToken sets. Each SDK
    // outcome completes that await at most once and then clears it; an outcome with no pending
    // await is only logged.
    private static class MyFacebookCallback implements FacebookCallback<LoginResult> {

        private IAwait<UidAndToken> callBack;

        @Override
        public void onSuccess(LoginResult loginResult) {
            Agl.lm("onSuccess: %s", loginResult);

            AccessToken token = loginResult.getAccessToken();
            String uid = token.getUserId();

            if(callBack != null) {
                // The uid and token both come from the access token in the login result, tagged
                // with the platform name "facebook".
                callBack.onSuccess(new ISocialService.UidAndToken("facebook", uid, token.getToken()));
            }

            callBack = null;
        }

        @Override
        public void onCancel() {
            Agl.lm("onCancel");

            if(callBack != null) {
                callBack.onError(ISocialService.SocialExFactory.SOCIAL_CANCEL.create());
            }

            callBack = null;
        }

        @Override
        public void onError(FacebookException error) {
            Agl.lm("onError: %s", error);
            if(callBack != null) {
                callBack.onError(ISocialService.SocialExFactory.SOCIAL_ERROR.create(error));
            }

            callBack = null;
        }
    }

    // Completes the await parked by share(). Success yields the post id, while cancel and error
    // become SOCIAL_CANCEL and SOCIAL_ERROR for share()'s doOnError to remap. The field is cleared
    // after each outcome.
    private static class FBShareCallback implements FacebookCallback<Sharer.Result> {
        private IAwait<String> callBack;

        @Override
        public void onSuccess(Sharer.Result result) {
            callBack.onSuccess(result.getPostId());
            callBack = null;
        }

        @Override
        public void onCancel() {
            callBack.onError(ISocialService.SocialExFactory.SOCIAL_CANCEL.create());
            callBack = null;
        }

        @Override
        public void onError(FacebookException error) {

            callBack.onError(ISocialService.SocialExFactory.SOCIAL_ERROR.create(error));
            callBack = null;
        }
    }
}
