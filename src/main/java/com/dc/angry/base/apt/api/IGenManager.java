package com.dc.angry.base.apt.api;

import java.lang.reflect.Type;
import java.util.Map;

public interface IGenManager {
    /**
     * Service type to lookup path, e.g. ILoginHelper to "helper/login".
     */
    Map<Type, String> getServiceDefines();

    IGenProvider[] getServiceProviders();
}
