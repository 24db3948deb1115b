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
        // A repeat call for the current language is skipped only if the map holds entries. A
        // language whose file loaded with no keys is read again on every call.
        if (language.equals(curLanguage) && languageMap.size() > 0) {
            return;
        }
        // Only file names found under the "lang" assets folder during onStart are accepted. If
        // that listing failed, every load returns here and messages stay untranslated.
        if (!languageFiles.contains(language)) {
            //没有对应的国际化文件
            //直接返回
            return;
        }
        try (InputStreamReader reader = new InputStreamReader(Utils.getApp().getAssets().open("lang/" + language), "UTF-8")) {
            Properties properties = new Properties();
            properties.load(reader);
            // The map is cleared only after the file has parsed. A failed open or read keeps the
            // previous language and its messages.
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
        if (result == null) {
            // An unknown code comes back as the code itself, so callers never get null.
            return errCode;
        }
        return result;
    }
}
