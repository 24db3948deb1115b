/*
 * Declares typed config reads by key and a moduleSet query that returns a set of strings.
 */
package com.dc.angry.base.config;

import java.util.Set;

public interface IConfigManager {
    <T> T read(String key, Class<T> clazz);

    Set<String> moduleSet();
}
