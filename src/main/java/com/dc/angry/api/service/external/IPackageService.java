/*
 * Declares one service query that returns the app key as a string.
 */
package com.dc.angry.api.service.external;

public interface IPackageService {
    String getAppKey();
}
