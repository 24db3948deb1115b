/*
 * Translates text with a blocking GET request to the public Google Translate web endpoint and
 * joins the translated segments of the JSON reply. buildUrl encodes the query and adds the
 * language codes. translate opens the connection with a browser User-Agent and a timeout given in
 * seconds, reads the body through readStream and parses it. The timeout is stored on the static
 * singleton, so setTimeOut and translate share that one value for every caller.
 */
package com.dc.angry.plugin_t_translate.translator.google;

import android.util.Log;

import com.dc.angry.plugin_t_translate.service.Translator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

public class GoogleTranslator implements Translator {
    public static GoogleTranslator instance;
    public static final String USER_AGENT = "Mozilla/5.0 (Macintosh) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36";
    public static final String BASE_URL = "https://translate.google.com/";
    public int timeOut = 1;//默认超时1秒

    /**
     * The target language comes first, so translate passes tranedLang before original. The query
     * is URL-encoded, e.g. "a b" becomes "a+b", and stays raw if encoding throws. The language
     * codes are inserted without encoding.
     */
    public static String buildUrl(String tl, String sl, String query) {
        try {
            query = URLEncoder.encode(query, "UTF-8");
        } catch (Exception e) {
        }
        return BASE_URL + "translate_a/single?client=gtx&sl="
                + sl + "&tl=" + tl + "&dt=t&q=" + query;
    }

    public static GoogleTranslator getInstance() {
        if (instance == null) {
            instance = new GoogleTranslator();
        }
        return instance;
    }

    /**
     * Reads 1024-byte chunks until read returns -1, closes both streams and decodes the bytes with
     * the platform default charset. It returns null on any exception, and translate turns that
     * null into an IOException.
     */
    public static String readStream(InputStream is) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int i;
            byte[] buff = new byte[1024];
            while ((i = is.read(buff)) != -1) {
                bo.write(buff, 0, i);
            }
            bo.close();
            is.close();
            return bo.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 若不设置，默认超时时间1秒
     */
    public void setTimeOut(int timeOut) {
        instance.timeOut = timeOut;
    }

    /**
     * 通过 https://translate.google.com 翻译，同步网络请求，会阻塞调用线程
     *
     * @param query      待翻译文本
     * @param original   源语言
     * @param tranedLang 目标语言
     */
    @Override
    public String translate(String query, String original, String tranedLang) throws IOException, JSONException {
        StringBuilder result = new StringBuilder();
        HttpURLConnection connect = (HttpURLConnection) (new URL(buildUrl(tranedLang, original, query))).openConnection();
        // Converts seconds to milliseconds, so the default of 1 gives a limit of 1000 ms for
        // connecting and for reading.
        connect.setConnectTimeout(instance.timeOut * 1000);
        connect.setReadTimeout(instance.timeOut * 1000);
        connect.setUseCaches(false);
        connect.setRequestMethod("GET");
        connect.setRequestProperty("User-Agent", USER_AGENT);
        String str;
        try {
            connect.connect();
            // A non-200 status yields an empty string, and the JSONArray constructor then rejects
            // it with a JSONException.
            str = connect.getResponseCode() == HttpURLConnection.HTTP_OK ? readStream(connect.getInputStream()) : "";
        } finally {
            // Runs even when connecting or reading throws, so the connection is always released.
            connect.disconnect();
        }
        if (str == null) {
            throw new IOException("reading the response failed");
        }
        //解析
        JSONArray array = new JSONArray(str);
        // Element 0 holds one array per sentence, and index 0 of each is the translated text. For
        // example, [[["Hola. ","Hello. "],["Mundo","World"]]] joins to "Hola. Mundo".
        array = array.getJSONArray(0);
        //循环输出翻译结果
        for (int i = 0; i < array.length(); i++) {
            result.append(array.getJSONArray(i).getString(0));
        }
        Log.d("TAG", "翻译结果：" + result);
        return result.toString();
    }

}
