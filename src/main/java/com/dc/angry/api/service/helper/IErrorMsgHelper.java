/*
 * Declares the loading of error messages for a language and the lookup of a message by error code.
 * It also defines the common error family, DcCommonEx, built by DcCommonExFactory with codes
 * 100001 and 100002.
 */
package com.dc.angry.api.service.helper;

import com.dc.angry.api.service.IExFactory;
import com.dc.angry.base.ex.DcEx;

public interface IErrorMsgHelper {
    void load(String language);

    /**
     * An unknown code comes back unchanged.
     */
    String getMessage(String errCode);

    class DcCommonEx extends DcEx {
        public DcCommonEx(int code, Throwable cause, Integer pluginCode, String pluginMessage, String describer) {
            super(code, cause, pluginCode, pluginMessage, describer);
        }
    }

    /**
     * Each constant builds a DcCommonEx carrying its own code. For example,
     * COMMON_METHOD_SYNC_ERROR.build(...) yields getCode() 100002.
     */
    enum DcCommonExFactory implements IExFactory<DcCommonEx> {
        COMMON_UNKNOWN(100001),
        COMMON_METHOD_SYNC_ERROR(100002);

        private final int mCode;

        DcCommonExFactory(int code) {
            mCode = code;
        }

        @Override
        public int getCode() {
            return mCode;
        }

        @Override
        public DcCommonEx build(Throwable cause, Integer pluginCode, String pluginMessage, String describer) {
            return new DcCommonEx(mCode, cause, pluginCode, pluginMessage, describer);
        }
    }
}
