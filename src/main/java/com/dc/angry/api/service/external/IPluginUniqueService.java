/*
 * Declares one query that returns a plugin's extra information as string key-value pairs.
 */
package com.dc.angry.api.service.external;

import java.util.Map;

public interface IPluginUniqueService {
    Map<String, String> getPluginExtraInfo();
}
