/*
 * Holds the Application handed to init; getApp returns null until init has been called.
 */
package com.dc.angry.utils.common;

import android.app.Application;

public final class Utils {

    private static Application sApp;

    private Utils() {
    }

    public static void init(Application app) {
        sApp = app;
    }

    public static Application getApp() {
        return sApp;
    }
}
