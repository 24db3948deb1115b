package com.dc.angry.dispatcher;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IGatewayInnerService;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app under test (robolectric.properties). Each test's SDK lives on in this JVM beside the
 * later ones, with the same install id, and would reach their gateway stand-ins on the same port.
 * After its test its gateway monitors are dropped and it is pointed at a closed port.
 */
public class TestAngryApplication extends AngryApplication implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        IGatewayInnerService gateway = ServiceFinderProxy.findService(IGatewayInnerService.class);
        if (gateway != null) {
            gateway.clearGatewayMonitor();
            gateway.manualUpdateGateway("127.0.0.1", "1", "");
        }
    }
}
