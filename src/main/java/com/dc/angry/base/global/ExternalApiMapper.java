package com.dc.angry.base.global;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps the external name of a service (its interface name without the leading "I") to the
 * interface.
 */
public class ExternalApiMapper {
    private static final Map<String, Class<?>> sApis = new ConcurrentHashMap<>();

    public static void map(String name, Class<?> api) {
        sApis.put(name, api);
    }

    public static Class<?> get(String name) {
        return sApis.get(name);
    }
}
