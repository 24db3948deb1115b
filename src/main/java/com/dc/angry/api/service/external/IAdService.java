/*
 * Holds only AdEx, which passes all five constructor arguments unchanged to DcEx.
 */
package com.dc.angry.api.service.external;

import com.dc.angry.base.ex.DcEx;

public interface IAdService {

    class AdEx extends DcEx {
        public AdEx(int code, Throwable cause, Integer pluginCode, String pluginMessage, String describer) {
            super(code, cause, pluginCode, pluginMessage, describer);
        }
    }
}
