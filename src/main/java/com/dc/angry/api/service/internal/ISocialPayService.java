/*
 * Declares a service interface with no methods, so it adds a type but no contract.
 */
package com.dc.angry.api.service.internal;

public interface ISocialPayService {
}
