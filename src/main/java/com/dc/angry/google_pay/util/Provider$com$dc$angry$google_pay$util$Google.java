/*
 * Registers Google as the IGoogle service under the path "google", with an empty extra and
 * InitialType.JUST. Each request for the service goes through the getSingleTon method of an
 * InstanceProvider built from Google::new, and the load, start and unload actions do nothing.
 */
package com.dc.angry.google_pay.util;

import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;
import com.dc.angry.google_pay.IGoogle;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$google_pay$util$Google implements IGenProvider{

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<Google> instanceProvider =
        new InstanceProvider<>(Google::new);

        // No service findings are recorded; the raw list stays empty.
        List findings = new ArrayList<>();

        return new ServiceProviderMetadata[]{new ServiceProviderMetadata() {{
                path = "google";
                serviceType = IGoogle.class;
                extra = "";
                serviceGetter = instanceProvider::getSingleTon;
                initialType = InitialType.JUST;
                serviceFindings = findings;

                onLoadAction = (o, manager) -> {
                };
                onStartAction = o -> {
                };

                onUnloadAction = o -> {
                };
            }}};
    }
}
