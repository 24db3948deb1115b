/*
 * Declares sharing as one asynchronous call that takes a ShareInfo. ShareEx reports its errors,
 * built by ShareExFactory with codes 108001 to 108004. Each factory constant stamps its own code
 * onto the ShareEx it builds, so callers match a failure by getCode().
 */
package com.dc.angry.api.service.external;

import com.dc.angry.api.service.IExFactory;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.task.ITask;

public interface IShareService {

    /**
     * Succeeds with the post id.
     */
    ITask<String> share(ShareInfo info);

    /**
     * shareType "link" shares shareData as a URL; any other type reads shareData as an image path.
     */
    class ShareInfo {
        public String shareType;
        public String shareData;
    }

    class ShareEx extends DcEx {
        public ShareEx(int code, Throwable cause, Integer pluginCode, String pluginMessage, String describer) {
            super(code, cause, pluginCode, pluginMessage, describer);
        }
    }

    /**
     * For example, SHARE_THIRD_CANCEL.build(cause, null, null, null) gives a ShareEx with
     * getCode() 108003 and the cause chained.
     */
    enum ShareExFactory implements IExFactory<ShareEx> {
        SHARE_UNKNOWN(108001),
        SHARE_PARAM_ERROR(108002),
        SHARE_THIRD_CANCEL(108003),
        SHARE_THIRD_ERROR(108004);

        private final int mCode;

        ShareExFactory(int code) {
            mCode = code;
        }

        @Override
        public int getCode() {
            return mCode;
        }

        @Override
        public ShareEx build(Throwable cause, Integer pluginCode, String pluginMessage, String describer) {
            return new ShareEx(mCode, cause, pluginCode, pluginMessage, describer);
        }
    }
}
