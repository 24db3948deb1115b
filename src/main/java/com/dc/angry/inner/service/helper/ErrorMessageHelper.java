/*
 * Looks up localized error messages from property files in the app's assets "lang" folder. onStart
 * records which file names exist there and then loads the one matching the engine language. load
 * parses that file into languageMap, and getMessage reads from the map, falling back to the code
 * itself. Until a load succeeds, getMessage returns each code unchanged.
 */
package com.dc.angry.inner.service.helper;

import android.text.TextUtils;

import com.dc.angry.api.service.helper.IErrorMsgHelper;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.utils.common.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@ServiceProvider(IErrorMsgHelper.class)
public class ErrorMessageHelper implements IErrorMsgHelper {

    @FindService
    IPackageInnerService mPackageInnerService;

    private Map<String, String> languageMap = new HashMap<>();
    /**
     * load accepts a language only if it equals one of these asset file names exactly, so the
     * language string is the full file name.
     */
    private List<String> languageFiles = new ArrayList<>();
    private String curLanguage;

    void onStart() {
        try {
            String[] files = Utils.getApp().getAssets().list("lang");
            languageFiles.addAll(Arrays.asList(files));
        } catch (IOException e) {
            e.printStackTrace();
        }

        load(mPackageInnerService.getEngineLanguage());
    }


    @Override
    public void load(String language) {
        if (TextUtils.isEmpty(language)) {
            return;
        }
        // The reload is skipped only when this language was already loaded and produced entries,
        // so an empty file is read again on each call.
        if (language.equals(curLanguage) && languageMap.size() > 0) {
            return;
        }
        if (!languageFiles.contains(language)) {
            //没有对应的国际化文件
            //直接返回
            return;
        }
        try (InputStreamReader reader = new InputStreamReader(Utils.getApp().getAssets().open("lang/" + language), "UTF-8")) {
            Properties properties = new Properties();
            properties.load(reader);
            // The map is cleared only after parsing succeeded, so a failed open or parse keeps the
            // previous language's entries and curLanguage.
            languageMap.clear();
            for (String key : properties.stringPropertyNames()) {
                languageMap.put(key, properties.getProperty(key));
            }
            curLanguage = language;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getMessage(String errCode) {
        if (TextUtils.isEmpty(errCode)) {
            return "";
        }
        String result = languageMap.get(errCode);
        // An unknown code is returned as is, so "1001" with no entry yields "1001", while a null
        // or empty code yields "".
        if (result == null) {
            return errCode;
        }
        return result;
    }
}
