/*
 * Declares init, which returns an array of ServiceProviderMetadata entries.
 */
package com.dc.angry.base.apt.api;

import com.dc.angry.base.apt.meta.ServiceProviderMetadata;

public interface IGenProvider {
    ServiceProviderMetadata[] init();
}
