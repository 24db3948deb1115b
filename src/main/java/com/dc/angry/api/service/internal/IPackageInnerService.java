/*
 * Declares initialization-state and engine-language queries, plus PackageEx, a DcEx subclass with
 * no factory here, so its code is passed in directly.
 */
package com.dc.angry.api.service.internal;

import com.dc.angry.base.ex.DcEx;

public interface IPackageInnerService {
    boolean isInitialized();

    String getEngineLanguage();

    class PackageEx extends DcEx {
        public PackageEx(int code, Throwable cause, Integer pluginCode, String pluginMessage, String describer) {
            super(code, cause, pluginCode, pluginMessage, describer);
        }
    }
}
