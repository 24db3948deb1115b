/*
 * Reads the app's versionName from the PackageManager for the Application held by Utils.
 */
package com.dc.angry.utils.common;

import android.app.Application;
import android.content.pm.PackageManager;

public final class AppUtils {

    private AppUtils() {
    }

    public static String getAppVersionName() {
        Application app = Utils.getApp();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is rethrown as an unchecked IllegalStateException, so callers
            // need no catch.
            throw new IllegalStateException(e);
        }
    }
}
