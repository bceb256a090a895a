/*
 * Translates one text through the public Google Translate web endpoint with automatic source
 * detection, then caches the result under the given key. The result is posted to the UI thread
 * through UiUpdateTask, which drops it if a newer request has been issued. A non-2xx status, a
 * blank body or any exception instead posts the untranslated text to the same callback through
 * StatusRunnable.
 */
package app.history;

import android.util.Log;

import calls.HttpCall;
import il.co.mimelor.smartglasses.CloudSpeechActivity;
import net.HttpBody;
import net.HttpResponse;
import requests.HttpRequest;
import requests.HttpRequestBuilder;
import strings.StringUtils;

import java.net.URLEncoder;

import org.json.JSONArray;

public final class TranslateTask implements Runnable {
    public final String sourceText;
    public final String targetLang;
    public final CloudSpeechActivity activity;
    public final String cacheKey;
    public final callbacks.ValueCallback callback;
    public final int requestId;

    public TranslateTask(String sourceText, String targetLang, CloudSpeechActivity activity, String cacheKey, callbacks.ValueCallback callback, int requestId) {
        this.sourceText = sourceText;
        this.targetLang = targetLang;
        this.activity = activity;
        this.cacheKey = cacheKey;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        try {
            String originalText = this.sourceText;
            String encodedText = URLEncoder.encode(originalText, "UTF-8");
            // Only the text is URL-encoded; the target language code is inserted as given.
            String url = "https://translate.googleapis.com/translate_a/single?client=gtx&sl=auto&tl=" + this.targetLang + "&dt=t&q=" + encodedText;
            Log.d("TRANSLATE", "URL = " + url);

            HttpRequestBuilder builder = new HttpRequestBuilder(2);
            builder.url(url);
            builder.method("GET", null);
            HttpRequest request = builder.build();

            long start = System.currentTimeMillis();
            HttpResponse response = new HttpCall(this.activity.httpClient, request, false).execute();
            int code = response.code;
            long elapsed = System.currentTimeMillis() - start;
            Log.d("TRANSLATE_TIME", "Google translate took " + elapsed + " ms");

            String body = null;
            HttpBody responseBody = response.body;
            if (responseBody != null) {
                body = responseBody.asString();
            }

            Log.d("TRANSLATE", "Code = " + code);
            Log.d("TRANSLATE", "Body = " + body);

            // Only a successful status with a non-blank body is parsed; every other response falls
            // back to the original text.
            if (code >= 200 && code < 300 && body != null && !StringUtils.isBlank(body)) {
                JSONArray json = new JSONArray(body);
                // Element 0 holds the translated segments, and element 0 of each segment is its
                // text, so segments "Hello. " and "World" are joined into "Hello. World".
                JSONArray sentences = json.getJSONArray(0);
                StringBuilder result = new StringBuilder();
                int length = sentences.length();
                for (int i = 0; i < length; i++) {
                    JSONArray sentence = sentences.getJSONArray(i);
                    result.append(sentence.getString(0));
                }
                String translated = result.toString();
                // Only successful translations are cached, so a failed text is requested again
                // next time.
                this.activity.translationCache.put(this.cacheKey, translated);
                this.activity.runOnUiThread(new UiUpdateTask(this.requestId, this.activity, this.callback, translated));
            } else {
                this.activity.runOnUiThread(new StatusRunnable(this.callback, originalText, 0));
            }
        } catch (Exception e) {
            String message = e.getMessage();
            Log.d("TRANSLATE", "Exception = " + message);
            // Encoding, network and JSON errors all end here, so the callback still receives the
            // original text.
            this.activity.runOnUiThread(new StatusRunnable(this.callback, this.sourceText, 1));
        }
    }
}
