/*
 * Checks startup. Building the activity brings up the application as AngryApplication, every
 * service declared by the configured modules can be found, and the init message gets a reply. For
 * each module name from ConfigManager, the test loads the generated manager class by name and
 * walks its providers' metadata, skipping entries whose initial type is CLOSE.
 */
package com.talvilin.gok;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.dispatcher.AngryApplication;
import com.dc.angry.dispatcher.config.ConfigManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationStartsEveryModuleAndActivityAnswersInit() throws Exception {
        List<String> messages = new ArrayList<>();
        UnityPlayer.setMessageReceiver((gameObject, method, message) -> messages.add(gameObject + "/" + method + "/" + message));
        SDKInterface activity = Robolectric.buildActivity(SDKInterface.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof AngryApplication);

        int registered = 0;
        for (String module : new ConfigManager(RuntimeEnvironment.getApplication()).moduleSet()) {
            // The class name is GenManager$ plus the module name, so each listed module needs such
            // a class with a public no-argument constructor.
            IGenManager manager = (IGenManager) Class.forName("com.dc.angry.gen.GenManager$" + module).newInstance();
            for (IGenProvider provider : manager.getServiceProviders()) {
                for (ServiceProviderMetadata metadata : provider.init()) {
                    if (metadata.initialType == InitialType.CLOSE) {
                        continue;
                    }
                    // An empty path falls back to the path the manager defines for that service
                    // type, when it defines one.
                    String path = metadata.path.isEmpty() && manager.getServiceDefines().containsKey(metadata.serviceType)
                            ? manager.getServiceDefines().get(metadata.serviceType) : metadata.path;
                    assertNotNull(module + " " + metadata.serviceType + " " + metadata.extra,
                            ServiceFinderProxy.findService(path, (Class<?>) metadata.serviceType, metadata.extra));
                    registered++;
                }
            }
        }
        // Each found service adds one to the count, which must pass 40.
        assertTrue(registered > 40);

        activity.UnityCallMethod("init:7:x");
        String reply = messages.get(messages.size() - 1);
        // The reply is the last message received. It goes to __sdk_go.__SDKCallFunc and starts
        // with init:7:en: followed by text containing an underscore.
        assertTrue(reply, reply.matches("__sdk_go/__SDKCallFunc/init:7:en:.+_.+"));
    }
}
