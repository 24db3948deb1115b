/*
 * Adds no members to IMonitorService; it only gives the Facebook monitor its own type.
 */
package com.dc.angry.plugin_lsm_facebook.monitor;

import com.dc.angry.api.service.external.IMonitorService;

public interface IFacebookMonitor extends IMonitorService {
}
