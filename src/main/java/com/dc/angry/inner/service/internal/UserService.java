package com.dc.angry.inner.service.internal;

import android.text.TextUtils;

import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.utils.sp.PreferManager;

@ServiceProvider(IUserService.class)
public class UserService implements IUserService {

    public static final String KEY_SESSION_TOKEN = "session_token";

    // IUserService has no setter for the user id; LoginHelper writes this key after a login.
    public static final String KEY_USER_ID = "user_id";

    /**
     * Null when no token is stored, so the gateway sends no Gw-Token header.
     */
    @Override
    public String getSessionToken() {
        String token = PreferManager.get(KEY_SESSION_TOKEN, "");
        return TextUtils.isEmpty(token) ? null : token;
    }

    @Override
    public void updateSessionToken(String token) {
        PreferManager.set(KEY_SESSION_TOKEN, token == null ? "" : token);
    }

    @Override
    public String getUserId() {
        return PreferManager.get(KEY_USER_ID, "");
    }
}
