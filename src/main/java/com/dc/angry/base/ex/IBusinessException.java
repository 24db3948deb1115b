package com.dc.angry.base.ex;

/**
 * Marks an expected business outcome rather than a fault.
 */
public interface IBusinessException {
}
