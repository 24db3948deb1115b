/*
 * Holds only AccountEx, which hands its code, cause, plugin code, plugin message and describer
 * straight to DcEx.
 */
package com.dc.angry.api.service.external;

import com.dc.angry.base.ex.DcEx;

public interface IAccountService {

    class AccountEx extends DcEx {
        public AccountEx(int code, Throwable cause, Integer pluginCode, String pluginMessage, String describer) {
            super(code, cause, pluginCode, pluginMessage, describer);
        }
    }
}
