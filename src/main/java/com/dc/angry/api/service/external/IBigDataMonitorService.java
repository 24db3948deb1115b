/*
 * One call, doMonitor, taking a message tag and a map of extra values.
 */
package com.dc.angry.api.service.external;

import java.util.Map;

public interface IBigDataMonitorService {
    void doMonitor(String msgTag, Map<String, Object> extra);
}
