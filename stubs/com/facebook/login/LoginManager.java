// Stand-in for Facebook Login: logInWithReadPermissions starts the Facebook login screen for a
// result, as the SDK does; the next activity result for LOGIN_REQUEST_CODE ends it. RESULT_OK signs
// in a local test user (the extra "fb_user" names the user, else one is numbered under the app id)
// with a random token; RESULT_CANCELED cancels; an extra "error" fails with that message.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class LoginManager {

    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final String EXTRA_USER = "fb_user";
    public static final String EXTRA_ERROR = "error";
    public static final String FACEBOOK_ACTIVITY = "com.facebook.FacebookActivity";

    private static final LoginManager sInstance = new LoginManager();

    private final AtomicInteger mUserCount = new AtomicInteger();
    private volatile boolean mLoginPending;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> onActivityResult(resultCode, data, callback));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        mLoginPending = true;
        activity.startActivityForResult(new Intent().setClassName(activity, FACEBOOK_ACTIVITY)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), LOGIN_REQUEST_CODE);
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (!mLoginPending) {
            return false;
        }
        mLoginPending = false;
        if (data != null && data.hasExtra(EXTRA_ERROR)) {
            callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
        } else if (resultCode == Activity.RESULT_OK) {
            String userId = data == null ? null : data.getStringExtra(EXTRA_USER);
            if (userId == null) {
                userId = FacebookSdk.getApplicationId() + "_" + mUserCount.incrementAndGet();
            }
            AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), userId);
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
