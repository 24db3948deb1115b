package com.dc.angry.api.service;

/**
 * T is the config type the provider reads for the service.
 */
public interface IServiceLifecycle<T> {
    void onServiceLoad(T config);

    void onServiceStart();

    void onServiceUnload();
}
