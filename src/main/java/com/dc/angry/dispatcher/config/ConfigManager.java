/*
 * Loads `config.json` from assets and answers key lookups across modules. If the file has a `"0"`
 * entry, that payload is decoded through `DcConf` using three key/signature pairs from entries
 * `"1"` to `"6"`. Otherwise the file is used as is. Each top-level entry's `"config"` member is
 * stored in `root` under the entry's name. `read` checks module names first, then a key-to-module
 * cache, then scans modules in file order.
 */
package com.dc.angry.dispatcher.config;

import android.app.Application;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.utils.common.DeviceUtil;
import com.dc.ee.dcconf.DcConf;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ConfigManager implements IConfigManager {
    /**
     * `true` keeps insertion order. Together with `OrderedField` parsing, this makes `moduleSet`
     * and the scan in `read` follow the file's order.
     */
    private JSONObject root = new JSONObject(true);

    /**
     * One-slot output holders that `DcConf.getConf` writes its result bytes into.
     */
    private byte[][] confOut1 = new byte[1][];
    private byte[][] confOut2 = new byte[1][];
    private byte[][] confOut3 = new byte[1][];

    private Map<String, String> cacheKeyMap = new HashMap<>();

    public ConfigManager(Application application) {
        String data = DeviceUtil.readAssets(application, "config.json");
        // Assigns the `rawConfig` field declared below. `decryptConfig` and the key getters read
        // from it.
        rawConfig = JSONObject.parseObject(data, Feature.OrderedField);
        JSONObject config;
        if (rawConfig.getString("0") != null) {
            String decryptConfig = decryptConfig();
            config = JSON.parseObject(decryptConfig, Feature.OrderedField);
        } else {
            config = rawConfig;
        }
        for (String key : config.keySet()) {
            // Only the `"config"` member survives. For example, `{"login":{"config":{"appId":1}}}`
            // becomes `root.login = {"appId":1}`.
            root.put(key, config.getJSONObject(key).get("config"));
        }
    }

    private JSONObject rawConfig;

    private String decryptConfig() {
        DcConf dcConf = new DcConf(base64decode(rawConfig.getString("0")));
        String err1 = dcConf.getConf(confOut1, get1Crypt(), get1CryptSign());
        String err2 = dcConf.getConf(confOut2, get2Crypt(), get2CryptSign());
        String err3 = dcConf.getConf(confOut3, get3Crypt(), get3CryptSign());
        // Only the third output decides success. `err1` and `err2` are only reported in the
        // exception text.
        if (confOut3[0] == null) {
            throw new RuntimeException("config failed,info=[err1:" + err1 + ",err2:" + err2 + ",err3:" + err3 + "]");
        }
        // Converts the bytes with the platform default charset.
        return new String(confOut3[0]);
    }

    private byte[] get1Crypt() {
        return base64decode(rawConfig.getString("1"));
    }

    private byte[] get1CryptSign() {
        return base64decode(rawConfig.getString("2"));
    }

    private byte[] get2Crypt() {
        return base64decode(rawConfig.getString("3"));
    }

    private byte[] get2CryptSign() {
        return base64decode(rawConfig.getString("4"));
    }

    private byte[] get3Crypt() {
        return base64decode(rawConfig.getString("5"));
    }

    private byte[] get3CryptSign() {
        return base64decode(rawConfig.getString("6"));
    }

    private byte[] base64decode(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }


    @Override
    public <T> T read(String key, Class<T> clazz) {
        // A module name returns that module's whole config object.
        if (root.containsKey(key)) {
            return root.getObject(key, clazz);
        }

        String cachedModule = cacheKeyMap.get(key);
        // `isEmpty` also covers `null`, which is what an uncached key gives.
        if (!TextUtils.isEmpty(cachedModule)) {
            return root.getJSONObject(cachedModule).getObject(key, clazz);
        }

        // The first module in file order that holds the key wins and is cached. If modules `"a"`
        // then `"b"` both hold `"appId"`, every later read of `"appId"` goes to `"a"`.
        for (String module : moduleSet()) {
            JSONObject object = root.getJSONObject(module);
            // Skips modules whose stored config is not a JSON object or is absent.
            if (null != object && object.containsKey(key)) {
                //缓存下这个key在哪个节点
                cacheKeyMap.put(key, module);
                return object.getObject(key, clazz);
            }
        }
        // Reached when no module holds the key. It falls back to a top-level lookup of the same
        // key.
        return root.getObject(key, clazz);
    }

    @Override
    public Set<String> moduleSet() {
        // Returns `root`'s own key set, not a copy built here.
        return root.keySet();
    }
}
