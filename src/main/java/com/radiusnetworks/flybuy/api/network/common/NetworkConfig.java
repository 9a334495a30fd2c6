/*
 * Builds the HTTP stack for the API: an OkHttp client builder with timeouts, a disk cache and
 * header interceptors, and a Retrofit builder that wraps a client built from it with a Gson
 * converter. The constructor fixes the base URL, the logging flag and one Cache. Every client made
 * later by createOkHttpClientBuilder() points at that same Cache. Callers may keep changing the
 * returned builders before building them.
 */
package com.radiusnetworks.flybuy.api.network.common;

import com.radiusnetworks.flybuy.api.network.interceptors.AcceptJsonInterceptor;
import com.radiusnetworks.flybuy.api.network.interceptors.AppTokenInterceptor;
import com.radiusnetworks.flybuy.api.network.interceptors.CacheControlInterceptor;
import com.radiusnetworks.flybuy.api.network.interceptors.ClientHeaderInterceptor;
import com.radiusnetworks.flybuy.api.network.interceptors.CustomerTokenInterceptor;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkConfig {
    private final String baseUrl;
    // HTTP body logging enabled
    private boolean loggingEnabled = false;
    private final Cache cache;

    // 10 MiB
    private static final long CACHE_SIZE_BYTES = 10485760;

    /**
     * cacheDir must not be null, because its absolute path is read straight away.
     */
    public NetworkConfig(String baseUrl, boolean loggingEnabled, File cacheDir) {
        this.baseUrl = baseUrl;
        this.loggingEnabled = loggingEnabled;
        // The cache lives in its own subdirectory under cacheDir, capped at CACHE_SIZE_BYTES.
        File file = new File(cacheDir.getAbsolutePath(), "com.radiusnetworks.flybuy.api");
        this.cache = new Cache(file, CACHE_SIZE_BYTES);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public OkHttpClient.Builder createOkHttpClientBuilder(){
        // Both connect and read time out after 30000 ms (30 s). followSslRedirects(true) lets a
        // redirect that switches between HTTP and HTTPS be followed.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .followSslRedirects(true)
                .cache(cache);

        // The network interceptor runs only on real network calls, not cache hits. Application
        // interceptors run in the order added.
        builder
                .addNetworkInterceptor(new CacheControlInterceptor())
                .addInterceptor(new AppTokenInterceptor())
                .addInterceptor(new CustomerTokenInterceptor())
                .addInterceptor(new AcceptJsonInterceptor())
                .addInterceptor(new ClientHeaderInterceptor());


        // The logging interceptor is added after the four header interceptors. As the last
        // application interceptor, it sees the request with their headers already applied. Level
        // BODY logs headers and full bodies.
        if(loggingEnabled){
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            builder.addInterceptor(loggingInterceptor)
            ;
        }

        return builder;
    }

    /**
     * Each call builds a new client through createOkHttpClientBuilder(). All of those clients share
     * the one Cache instance.
     */
    public Retrofit.Builder createRetrofitBuilder(){
        // Retrofit rejects a base URL whose path does not end in '/', so getBaseUrl() must keep
        // that form.
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(createOkHttpClientBuilder().build());
    }
}
