/*
 * Unchecked connection failure carrying an integer code; the one-argument form builds the message
 * from it, so code 5 gives "connect error 5".
 */
package com.dc.angry.gateway.exception;

public class ConnectException extends RuntimeException {
    private final int code;

    public ConnectException(int code) {
        this(code, "connect error " + code);
    }

    public ConnectException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
