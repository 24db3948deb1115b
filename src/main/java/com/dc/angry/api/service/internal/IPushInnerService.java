package com.dc.angry.api.service.internal;

import com.dianchu.chaosgateway.MessageProtos;

public interface IPushInnerService {
    /**
     * Handles a one-way message pushed by the gateway.
     */
    void handlePushRespond(MessageProtos.Message message);

    void connectPushWithCache();
}
