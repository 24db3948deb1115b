/*
 * Adds no methods to IMonitorService, so its only call is doMonitor.
 */
package com.dc.angry.api.service.external;

public interface IDcMonitor extends IMonitorService {
}
