/*
 * Keeps one dispatcher in a static volatile field and routes every lookup through it. The one- and
 * two-argument findService overloads fill in empty strings for path and extra.
 */
package com.dc.angry.api.service;

import com.dc.angry.api.service.manager.IServiceDispatcher;

/**
 * Static front door to the dispatcher. Lookups made before a dispatcher is set up return null.
 */
public class ServiceFinderProxy {
    private static volatile IServiceDispatcher sServiceDispatcher;

    public static void setupServiceDispatcher(IServiceDispatcher dispatcher) {
        sServiceDispatcher = dispatcher;
    }

    public static IServiceDispatcher getServiceDispatcher() {
        return sServiceDispatcher;
    }

    public static <T> T findService(Class<T> type) {
        return findService("", type, "");
    }

    public static <T> T findService(String path, Class<T> type) {
        return findService(path, type, "");
    }

    public static <T> T findService(String path, Class<T> type, String extra) {
        // Reading the field once means the null check and the call use the same dispatcher, even
        // if it is replaced meanwhile.
        IServiceDispatcher dispatcher = sServiceDispatcher;
        return dispatcher == null ? null : dispatcher.findService(path, type, extra);
    }
}
