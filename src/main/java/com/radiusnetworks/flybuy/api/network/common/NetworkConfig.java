package com.radiusnetworks.flybuy.api.network.common;

import com.radiusnetworks.flybuy.api.network.interceptors.b;
import com.radiusnetworks.flybuy.api.network.interceptors.c;
import com.radiusnetworks.flybuy.api.network.interceptors.d;
import com.radiusnetworks.flybuy.api.network.interceptors.e;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the OkHttp client and Retrofit builder for one base URL.
 */
public class NetworkConfig {
    // base URL
    private final String a;
    // HTTP body logging enabled
    private boolean b = false;
    // HTTP response cache
    private final Cache c;

    // cache size in bytes (10 MiB)
    private static final Long d = Long.valueOf(10485760);

    public NetworkConfig(String baseUrl, boolean loggingEnabled, File cacheDir) {
        this.a = baseUrl;
        this.b = loggingEnabled;
        // The cache lives in its own subdirectory under cacheDir, capped at d bytes (10 × 1024 ×
        // 1024).
        File file = new File(cacheDir.getAbsolutePath(), "com.radiusnetworks.flybuy.api");
        this.c = new Cache(file, d);
    }

    public String a() {
        return a;
    }

    public OkHttpClient.Builder b(){
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .followSslRedirects(true)
                .cache(c);

        // The network interceptor d runs only on real network calls, not cache hits. Application
        // interceptors run in the order added: a, b, c, e.
        builder
                .addNetworkInterceptor(new d())
                .addInterceptor(new com.radiusnetworks.flybuy.api.network.interceptors.a())
                .addInterceptor(new b())
                .addInterceptor(new c())
                .addInterceptor(new e());


        // Logging is added last so it sees requests after the other interceptors have changed
        // them. BODY level logs full request and response bodies.
        if(b){
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            builder.addInterceptor(loggingInterceptor)
            ;
        }

        return builder;
    }

    /**
     * Each call builds a new client through b(). All of those clients share the one Cache instance
     * c.
     */
    public Retrofit.Builder createRetrofitBuilder(){
        return new Retrofit.Builder()
                .baseUrl(a())
                .addConverterFactory(GsonConverterFactory.create())
                .client(b().build());
    }
}
