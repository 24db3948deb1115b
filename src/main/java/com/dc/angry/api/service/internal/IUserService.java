package com.dc.angry.api.service.internal;

public interface IUserService {
    /**
     * Empty or null when no user is logged in.
     */
    String getSessionToken();

    void updateSessionToken(String token);

    String getUserId();
}
