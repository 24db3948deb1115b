/*
 * An unchecked exception whose message joins the code and text, for example "3: timeout".
 */
package com.dc.angry.inner.service.helper;

public class MigrateDataException extends RuntimeException {
    public MigrateDataException(int code, String message) {
        super(code + ": " + message);
    }
}
