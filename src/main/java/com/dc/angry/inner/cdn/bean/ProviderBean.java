/*
 * Mutable holder for one provider's authentication settings (a type, a URL, a key and a time),
 * each read and written through plain accessors.
 */
package com.dc.angry.inner.cdn.bean;

public class ProviderBean {
    private String authType;
    private String authUrl;
    private String authKey;
    /**
     * Boxed, so a time that was never set reads as null rather than 0.
     */
    private Integer authTime;

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public Integer getAuthTime() {
        return authTime;
    }

    public void setAuthTime(Integer authTime) {
        this.authTime = authTime;
    }
}
