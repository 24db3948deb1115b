package com.dc.angry.gateway.exception;

/**
 * Signals a step that has nothing to do (already connected or already optimized).
 */
public class IgnoreException extends RuntimeException {
    public IgnoreException() {
        super(null, null, false, false);
    }
}
