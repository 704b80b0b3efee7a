/*
 * Requests a URL on OkHttp's background threads and hands back either the domain named in its JSON
 * reply or an error text, in both cases on the main thread. A reply succeeds only when code is 1
 * and result.domain is non-empty; network failures, parse errors and every other reply go to
 * updateError after being logged.
 */
package com.jalvira.anbcm.netproxy;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jalvira.anbdata.utils.LogUtils;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks a URL for the current domain off the main thread and reports back on the main thread.
 */
public class CPixelUtil {

    /**
     * One client for every call, so connections and threads are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public interface CPixelUpdate {
        void updateDomain(String domain);

        void updateError(String msg);
    }

    public static void doInitial(String url, final CPixelUpdate update) {
        // Bound to the main looper explicitly, so doInitial may be called from any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // String.valueOf turns a null message into the text null instead of throwing.
                report(String.valueOf(e.getMessage()), false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONObject result = json.optJSONObject("result");
                    // optString gives an empty text for a missing domain, so a missing result or
                    // field falls to the error branch.
                    String domain = result == null ? "" : result.optString("domain");
                    if (json.optInt("code") == 1 && !TextUtils.isEmpty(domain)) {
                        report(domain, true);
                    } else {
                        // Example: {"code":0} and {"code":1,"result":{}} both report an error
                        // carrying the whole reply.
                        report("no domain: " + json, false);
                    }
                } catch (Exception e) {
                    report(String.valueOf(e.getMessage()), false);
                } finally {
                    // Closes the body on every path, including when reading or parsing throws.
                    response.close();
                }
            }

            // Both outcomes pass through the main handler, so the callback never runs on OkHttp's
            // thread.
            private void report(final String value, final boolean ok) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            update.updateDomain(value);
                        } else {
                            LogUtils.e("CPixelUtil", value);
                            update.updateError(value);
                        }
                    }
                });
            }
        });
    }
}
