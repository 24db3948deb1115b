/*
 * Module manifest for Google review: registers the external name ReviewService when the class
 * initialises and supplies one ReviewService provider with no service definitions.
 */
package com.dc.angry.gen;

import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.global.ExternalApiMapper;
import com.dc.angry.plugin_review_google.IReviewService;
import com.dc.angry.plugin_review_google.Provider$com$dc$angry$plugin_review_google$ReviewService;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GenManager$plugin_review_google implements IGenManager {
    static {
        // Runs once at class initialisation, so the mapping is in place before getServiceProviders
        // returns.
        ExternalApiMapper.map("ReviewService", IReviewService.class);
    }

    @Override
    public Map<Type, String> getServiceDefines() {
        return new HashMap<>();
    }

    @Override
    public IGenProvider[] getServiceProviders() {
        return new IGenProvider[] {
                new Provider$com$dc$angry$plugin_review_google$ReviewService()
        };
    }
}
