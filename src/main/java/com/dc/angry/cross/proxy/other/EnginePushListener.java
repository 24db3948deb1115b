/*
 * Relays each push to the engine object's onPush function; both the path and the body are sent
 * typed as String, not through the proxy's generic types.
 */
package com.dc.angry.cross.proxy.other;

import com.dc.angry.api.service.external.IPushService;
import com.dc.angry.cross.processor.api.IDataConverter;
import com.dc.angry.cross.proxy.BaseEngineProxy;

public class EnginePushListener extends BaseEngineProxy implements IPushService.IPushListener {

    @Override
    public void onPush(String servicePath, String body) {
        invokeEngine("onPush", new IDataConverter.ToEngineData(String.class, servicePath),
                new IDataConverter.ToEngineData(String.class, body));
    }
}
