/*
 * An unchecked exception that keeps the code and info apart while its message joins them, so code
 * 5 with "busy" reads "5: busy".
 */
package com.dc.angry.inner.service.helper;

public class PayCenterException extends RuntimeException {
    private final int mCode;
    private final String mInfo;

    public PayCenterException(int code, String info) {
        super(code + ": " + info);
        mCode = code;
        mInfo = info;
    }

    public int getCode() {
        return mCode;
    }

    public String getInfo() {
        return mInfo;
    }
}
