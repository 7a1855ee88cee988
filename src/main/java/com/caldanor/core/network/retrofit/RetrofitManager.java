/*
 * Builds one Retrofit instance on an OkHttp client with a 15 s connect timeout and a 20 s read
 * timeout, Gson conversion and RxJava2 call adapters. An interceptor rewrites each request before
 * it is sent: it forces the scheme, host and port of the base URL, strips the Domain-Name header
 * and adds h_token from KeyValueLogger. getInstance is synchronized and rebuilds the singleton
 * when the configured base URL differs from the one it was built with.
 */
package com.caldanor.core.network.retrofit;

import android.content.Context;

import com.caldanor.core.util.KeyValueLogger;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Makes the Retrofit services. The base URL is a setting: the system property "nmg.base.url",
 * else {@link #DEFAULT_BASE_URL}. Every request, also one to an absolute URL on another host,
 * goes to that server, and carries the stored session token (h_token) when there is one.
 */
public class RetrofitManager {

    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";

    private static RetrofitManager instance;

    private final String baseUrl;
    private final Retrofit retrofit;

    private RetrofitManager(String baseUrl) {
        this.baseUrl = baseUrl;
        // HttpUrl.get throws on a malformed URL, so a bad nmg.base.url makes getInstance throw.
        final HttpUrl base = HttpUrl.get(baseUrl);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    // Only scheme, host and port are replaced; a request for /v1/items?page=2 on
                    // another host keeps that path and query but goes to the base server.
                    HttpUrl url = request.url().newBuilder()
                            .scheme(base.scheme()).host(base.host()).port(base.port()).build();
                    // Any Domain-Name header is stripped so it never reaches the server.
                    Request.Builder builder = request.newBuilder().url(url).removeHeader("Domain-Name");
                    String token = String.valueOf(KeyValueLogger.get("h_token", ""));
                    // A token already set on the request is kept; the stored one is added only
                    // when the request has none and the stored value is not empty.
                    if (!token.isEmpty() && request.header("h_token") == null) {
                        builder.header("h_token", token);
                    }
                    return chain.proceed(builder.build());
                })
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(base)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public static synchronized RetrofitManager getInstance() {
        String url = System.getProperty("nmg.base.url", DEFAULT_BASE_URL);
        // Rebuilt whenever the property changes, so a new nmg.base.url takes effect at the next
        // getInstance; services created earlier keep the old client.
        if (instance == null || !instance.baseUrl.equals(url)) {
            instance = new RetrofitManager(url);
        }
        return instance;
    }

    public <T> T create(Context context, Class<T> service) {
        // Each call returns a new service proxy backed by the shared Retrofit and client.
        return retrofit.create(service);
    }

    public <T> T createService(Context context, Class<T> service) {
        return create(context, service);
    }
}
