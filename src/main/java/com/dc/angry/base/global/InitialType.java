package com.dc.angry.base.global;

/**
 * JUST: the service is registered at load. CLOSE: the service is left out.
 */
public enum InitialType {
    JUST,
    CLOSE
}
