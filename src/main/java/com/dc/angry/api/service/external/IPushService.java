/*
 * Declares registration of push listeners that are called with a service path and a body.
 */
package com.dc.angry.api.service.external;

public interface IPushService {
    void registerPushListener(IPushListener listener);

    interface IPushListener {
        void onPush(String servicePath, String body);
    }
}
