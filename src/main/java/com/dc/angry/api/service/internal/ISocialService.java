/*
 * Declares a social source that asynchronously supplies a UidAndToken of platform, uid, token and
 * extra. SocialEx reports its errors, built by SocialExFactory with code 105001 or 105002.
 */
package com.dc.angry.api.service.internal;

import com.dc.angry.api.service.IExFactory;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.task.ITask;

public interface ISocialService {
    ITask<UidAndToken> getUidAndToken();

    class UidAndToken {
        public String platform;
        public String uid;
        public String token;
        public String extra;

        /**
         * The constructor sets only three fields, so extra stays null until a caller assigns it.
         */
        public UidAndToken(String platform, String uid, String token) {
            this.platform = platform;
            this.uid = uid;
            this.token = token;
        }
    }

    class SocialEx extends DcEx {
        public SocialEx(int code, Throwable cause, Integer pluginCode, String pluginMessage, String describer) {
            super(code, cause, pluginCode, pluginMessage, describer);
        }
    }

    /**
     * Each constant builds a SocialEx with its own code. For example, SOCIAL_CANCEL.build(...)
     * yields getCode() 105002.
     */
    enum SocialExFactory implements IExFactory<SocialEx> {
        SOCIAL_ERROR(105001),
        SOCIAL_CANCEL(105002);

        private final int mCode;

        SocialExFactory(int code) {
            mCode = code;
        }

        @Override
        public int getCode() {
            return mCode;
        }

        @Override
        public SocialEx build(Throwable cause, Integer pluginCode, String pluginMessage, String describer) {
            return new SocialEx(mCode, cause, pluginCode, pluginMessage, describer);
        }
    }
}
