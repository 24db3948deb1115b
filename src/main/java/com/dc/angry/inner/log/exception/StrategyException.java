/*
 * Unchecked exception for log strategy failures that carries only a message.
 */
package com.dc.angry.inner.log.exception;

public class StrategyException extends RuntimeException {

    public StrategyException(String message) {
        super(message);
    }
}
