/*
 * Reads remote config values by key as boolean, double, long or string.
 */
package com.dc.angry.remoteconfig

interface IRemoteConfigService {
    fun getBoolean(key: String): Boolean

    fun getDouble(key: String): Double

    fun getLong(key: String): Long

    fun getString(key: String): String
}
