package com.dc.angry.api.service;

import com.dc.angry.api.service.helper.IErrorMsgHelper;
import com.dc.angry.base.ex.DcEx;

/**
 * Shared by the *ExFactory enums: each constant carries its sdk code, and the create overloads
 * fill cause, plugin code and plugin message. The describer is the error-message text for the sdk
 * code, or the constant's name when no text is known.
 */
public interface IExFactory<E extends DcEx> {
    int getCode();

    String name();

    E build(Throwable cause, Integer pluginCode, String pluginMessage, String describer);

    default E create() {
        return create(null, null, null);
    }

    default E create(Throwable cause) {
        return create(cause, null, null);
    }

    // Generic only here: Kotlin calls create<GatewayEx>(908), while `val x = create(t, 1, null)`
    // needs a plain E to infer.
    @SuppressWarnings("unchecked")
    default <T extends E> T create(Integer pluginCode) {
        return (T) create(null, pluginCode, null);
    }

    default E create(Throwable cause, Integer pluginCode, String pluginMessage) {
        String key = String.valueOf(getCode());
        IErrorMsgHelper helper = ServiceFinderProxy.findService(IErrorMsgHelper.class);
        String describer = helper == null ? key : helper.getMessage(key);
        return build(cause, pluginCode, pluginMessage, key.equals(describer) ? name() : describer);
    }
}
