/*
 * Unchecked routing failure with an integer code; code 3 yields "router error 3".
 */
package com.dc.angry.gateway.exception;

public class RouterException extends RuntimeException {
    private final int code;

    public RouterException(int code) {
        super("router error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
