/*
 * Checked exception that carries a numeric code and an info text; its message joins them as
 * "code:info", e.g. 404 and "not found" give "404:not found".
 */
package com.dc.angry.google_pay.exception;

public class GoogleQueryException extends Exception {
    private final int code;
    private final String info;

    public GoogleQueryException(int code, String info) {
        super(code + ":" + info);
        this.code = code;
        this.info = info;
    }

    public int getCode() {
        return code;
    }

    public String getInfo() {
        return info;
    }
}
