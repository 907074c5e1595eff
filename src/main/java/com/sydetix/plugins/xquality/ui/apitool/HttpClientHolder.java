package com.sydetix.plugins.xquality.ui.apitool;

import okhttp3.OkHttpClient;

/**
 * The one OkHttp client the plug-in sends its HTTP requests with. Holder.INSTANCE is the same
 * Singleton.INSTANCE.
 */
public class HttpClientHolder {
    public enum Singleton {
        INSTANCE;

        private final OkHttpClient client = new OkHttpClient();

        public OkHttpClient httpClient() {
            return client;
        }

        public OkHttpClient getHttpClient() {
            return client;
        }
    }

    public interface Holder {
        Singleton INSTANCE = Singleton.INSTANCE;
    }
}
