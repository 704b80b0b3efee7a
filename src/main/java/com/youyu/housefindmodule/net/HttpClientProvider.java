/*
 * Creates a single provider lazily under the class lock, so concurrent first calls still get the
 * same instance and the same OkHttpClient.
 */
package com.youyu.housefindmodule.net;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient that the app's requests share.
 */
public class HttpClientProvider {

    private static HttpClientProvider instance;

    private final OkHttpClient client = new OkHttpClient();

    public static synchronized HttpClientProvider getInstance(Context context) {
        if (instance == null) {
            instance = new HttpClientProvider();
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
