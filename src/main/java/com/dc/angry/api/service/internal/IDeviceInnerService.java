package com.dc.angry.api.service.internal;

public interface IDeviceInnerService {
    /**
     * True when a back press should go to the game as "app_key_event" instead of closing.
     */
    boolean careAboutExit();

    void updateClientIp(String ip);
}
