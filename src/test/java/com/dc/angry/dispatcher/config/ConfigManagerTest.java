/*
 * Checks that ConfigManager reads a JSON config shipped as the asset assets/config.json. Each test
 * writes that JSON as the only entry of a zip and loads the zip into a new AssetManager. It then
 * hands ConfigManager an Application whose getAssets returns that manager. The first test expects
 * module order to be kept and plain keys to be looked up in each module's "config" object in
 * order. The second expects a JSON of numbered string entries to make the constructor throw a
 * "config failed" error.
 */
package com.dc.angry.dispatcher.config;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.res.AssetManager;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IPackageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @Test
    public void plainConfigIsReadInTheDocumentedLookupOrder() throws Exception {
        // This runs before the new ConfigManager is built, so this app key cannot come from the
        // asset written below.
        assertEquals("gok_local_app", ServiceFinderProxy.findService(IPackageService.class).getAppKey());
        ConfigManager config = new ConfigManager(withConfig("{\"a\":{\"config\":{\"k\":\"a-k\",\"b\":\"a-b\"},\"other\":1},"
                + "\"b\":{\"config\":{\"k\":\"b-k\",\"z\":\"b-z\"}},\"c\":{\"config\":{\"k\":\"c-k\"}}}"));
        // moduleSet keeps the JSON key order: a, b, c.
        assertEquals(Arrays.asList("a", "b", "c"), new ArrayList<>(config.moduleSet()));
        // Reading a module name returns that module's "config" object; the top level of module b
        // has no "k".
        assertEquals("b-k", config.read("b", JSONObject.class).getString("k"));
        // "k" is in all three configs, and module a wins because it comes first in the order.
        assertEquals("a-k", config.read("k", String.class));
        // "z" exists only in module b, so the lookup goes past module a to find it.
        assertEquals("b-z", config.read("z", String.class));
        // "other" sits beside "config" in module a rather than inside it, so it is not found.
        assertNull(config.read("other", Object.class));
        assertNull(config.read("none", String.class));
    }

    @Test
    public void encryptedConfigIsRefused() throws Exception {
        Application app = withConfig("{\"0\":\"AQ==\",\"1\":\"AQ==\",\"2\":\"AQ==\",\"3\":\"AQ==\",\"4\":\"AQ==\",\"5\":\"AQ==\",\"6\":\"AQ==\"}");
        // The constructor itself throws; no read call is needed.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new ConfigManager(app));
        assertTrue(e.getMessage(), e.getMessage().startsWith("config failed"));
    }

    private static Application withConfig(String json) throws Exception {
        // Every call writes to the same cache file and replaces what an earlier call put there.
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "config.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/config.json"));
            out.write(json.getBytes(UTF_8));
        }
        // The no-argument constructor and addAssetPath are reached through reflection, so this
        // manager sees only the zip.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getAbsolutePath());
        // Only getAssets is overridden; ConfigManager gets its config from this Application's
        // assets.
        return new Application() {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }
}
