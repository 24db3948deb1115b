/*
 * Receives server push messages, decodes their body and hands the service path and text to every
 * registered push listener. Decoding uses the default data processor obtained from the injected
 * gateway inner service, and connectPushWithCache starts the default gateway connection through
 * that same service.
 */
package com.dc.angry.gateway.push;

import com.dc.angry.api.interfaces.gateway.IDataProcessor;
import com.dc.angry.api.service.external.IPushService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.IPushInnerService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.log.Agl;
import com.dianchu.chaosgateway.MessageProtos;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Server pushes arrive as one-way gateway messages on the main connection, so their bodies are
 * decoded with the main connector's data processor.
 */
@ServiceProviders(
        {
                @ServiceProvider(IPushService.class),
                @ServiceProvider(IPushInnerService.class)
        })
public class PushService implements IPushService, IPushInnerService {

    // Set by the injection registered in the generated provider; both handlePushRespond and
    // connectPushWithCache dereference it, so that injection must happen first.
    @FindService
    IGatewayInnerService mGatewayInnerService;

    // Copy-on-write, so a listener may register another during dispatch without breaking the loop.
    private final List<IPushListener> mListeners = new CopyOnWriteArrayList<>();

    @Override
    public void registerPushListener(IPushListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void handlePushRespond(MessageProtos.Message msg) {
        String body;
        try {
            byte[] data = msg.getBody().toByteArray();
            // An empty body skips the processor and becomes "", which is still delivered to
            // listeners.
            if (data.length > 0) {
                IDataProcessor processor = mGatewayInnerService.getDefaultDataProcessor();
                // Decryption comes first and its output feeds decompression, each step chosen by
                // the type carried on the message.
                data = processor.decrypt(msg.getDatahandle(), data);
                data = processor.decompress(msg.getCompress(), data);
            }
            body = new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A push that cannot be decoded is dropped; the connection stays usable.
            Agl.e("push " + msg.getServicePath() + " dropped: " + e);
            return;
        }
        Agl.d("push %s: %s", msg.getServicePath(), body);
        // Runs outside the try, so an exception from one listener propagates to the caller and
        // skips the listeners after it.
        for (IPushListener listener : mListeners) {
            listener.onPush(msg.getServicePath(), body);
        }
    }

    @Override
    public void connectPushWithCache() {
        mGatewayInnerService.startConnectDefaultGateway().await(new Tasker.StubAwait<>());
    }
}
