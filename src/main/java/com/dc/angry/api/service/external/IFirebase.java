/*
 * sendEvent forwards an event name with a map of parameters.
 */
package com.dc.angry.api.service.external;

import java.util.Map;

public interface IFirebase {
    void sendEvent(String eventName, Map<String, Object> params);
}
