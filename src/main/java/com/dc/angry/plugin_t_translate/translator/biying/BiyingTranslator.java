/*
 * Sends translation requests through the shared gateway service instead of calling a translation
 * site directly. A lazily created singleton looks up IGatewayService through ServiceFinderProxy on
 * first use. requestTranslation puts the target language, content and source language into a JSON
 * body and addresses it to the translation service path. It returns the gateway's task, so the
 * caller receives the response asynchronously.
 */
package com.dc.angry.plugin_t_translate.translator.biying;

import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.base.task.ITask;
import com.dc.angry.plugin_t_translate.service.Translator;

import org.json.JSONException;
import org.json.JSONObject;

public class BiyingTranslator implements Translator {

    public IGatewayService gatewayService;

    public static BiyingTranslator instance;

    public static BiyingTranslator getInstance() {
        if (instance == null) {
            instance = new BiyingTranslator();
        }
        return instance;
    }

    public IGatewayService getGatewayService() {
        if (gatewayService == null) {
            // The lookup runs only once; later calls reuse the cached service.
            gatewayService = ServiceFinderProxy.findService(IGatewayService.class);
        }
        return gatewayService;
    }


    public ITask<IBaseGatewayService.GatewayRespondInfo> requestTranslation(
            String content, String sourceLanguage, String targetLanguage) {
        JSONObject jsonObject = new JSONObject();
        // If a put fails, the exception is only printed and the body is sent without the remaining
        // keys.
        try {
            //翻译的目标语言
            jsonObject.put("language", targetLanguage);
            //要翻译的原始内容
            jsonObject.put("content", content);
            //原内容所采用的源语言
            jsonObject.put("srclang", sourceLanguage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        IBaseGatewayService.GatewayRequestInfo info = new IBaseGatewayService.GatewayRequestInfo();
        info.httpPath = "translation/ProxyTrans";
        info.servicePath = "translation";
        info.setBody(jsonObject.toString());

        // This reads the gateway through the static instance, not through this object, so
        // getInstance must have run before this call.
        return instance.getGatewayService().distribute(info);
    }

    @Override
    public String translate(String queryText, String original, String tranedLang) {
        return null;
    }
}
