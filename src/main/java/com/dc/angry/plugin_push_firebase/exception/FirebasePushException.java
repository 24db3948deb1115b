/*
 * Unchecked push-failure exception carrying only a message, tagged as a business error through
 * IBusinessException.
 */
package com.dc.angry.plugin_push_firebase.exception;

import com.dc.angry.base.ex.IBusinessException;

public class FirebasePushException extends RuntimeException implements IBusinessException {
    public FirebasePushException(String msg) {
        super(msg);
    }
}
