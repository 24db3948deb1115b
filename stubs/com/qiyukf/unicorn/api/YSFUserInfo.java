// Stand-in for the Qiyu SDK's user info: the user id and a JSON array of labelled fields.
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String userId;
    public String data;
}
