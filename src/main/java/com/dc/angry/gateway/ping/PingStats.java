/*
 * Declares no fields or methods, so instances carry no state.
 */
package com.dc.angry.gateway.ping;

public class PingStats {
}
