/*
 * Declares no methods; it is only a type that other code can name.
 */
package com.dc.angry.api.interfaces.platform;

public interface ICoronaFunc {
}
