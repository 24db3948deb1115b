/*
 * login returns an ITask of a string. Failures are LoginEx values built by LoginExFactory, whose
 * six codes run from 101001 to 101006.
 */
package com.dc.angry.api.service.external;

import com.dc.angry.api.service.IExFactory;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.task.ITask;

public interface ILoginService {

    ITask<String> login();

    class LoginEx extends DcEx {
        public LoginEx(int code, Throwable cause, Integer pluginCode, String pluginMessage, String describer) {
            super(code, cause, pluginCode, pluginMessage, describer);
        }
    }

    /**
     * LOGIN_UCENTER_ERROR carries the user center's own message as its plugin message.
     */
    enum LoginExFactory implements IExFactory<LoginEx> {
        LOGIN_UNKNOWN(101001),
        LOGIN_CANCEL(101002),
        LOGIN_UCENTER_ERROR(101003),
        LOGIN_THIRD_ERROR(101004),
        LOGIN_GATEWAY_DISCONNECT(101005),
        LOGIN_GATEWAY_ERROR(101006);

        private final int mCode;

        LoginExFactory(int code) {
            mCode = code;
        }

        @Override
        public int getCode() {
            return mCode;
        }

        @Override
        public LoginEx build(Throwable cause, Integer pluginCode, String pluginMessage, String describer) {
            // Each constant's create resolves a describer and ends here with the constant's own
            // code. LOGIN_CANCEL.create() yields a LoginEx with code 101002 and, when no message
            // text exists, the describer "LOGIN_CANCEL".
            return new LoginEx(mCode, cause, pluginCode, pluginMessage, describer);
        }
    }
}
