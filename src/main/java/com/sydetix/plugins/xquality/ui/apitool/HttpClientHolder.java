package com.sydetix.plugins.xquality.ui.apitool;

import com.sydetix.plugins.xquality.data.RequestSettings;
import com.sydetix.plugins.xquality.settings.XAPIConfig;

import java.util.concurrent.TimeUnit;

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

        /**
         * The client with the X-API request settings of the moment (timeouts, redirects); it shares
         * the one client's connections.
         */
        public OkHttpClient getHttpClient() {
            RequestSettings settings = XAPIConfig.getInstance().getRequestSettings();
            return client.newBuilder()
                    .connectTimeout(settings.getConnectTimeout(), TimeUnit.SECONDS)
                    .readTimeout(settings.getReadTimeout(), TimeUnit.SECONDS)
                    .followRedirects(settings.isFollowRedirects())
                    .build();
        }
    }

    public interface Holder {
        Singleton INSTANCE = Singleton.INSTANCE;
    }
}
