/*
 * Holds one process-wide OkHttpClient and a Retrofit-built LaravelApi, both created together by
 * init and read afterward through accessors that throw until init has run. Every request gets an
 * Accept: application/json header, a 15-second connect timeout, 30-second read and write timeouts,
 * and JSONObject conversion. ApiError looks up its localized messages through the stored
 * application context.
 */
package com.privevex.qruitend.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

/** Single OkHttp + Retrofit instance, initialized once from MyApp.onCreate(). */
public final class ApiClient {

    /**
     * Doubles as the initialized flag: init and checkInit both test it for null.
     */
    private static OkHttpClient http;
    private static LaravelApi laravel;
    /**
     * The application context, not the caller's, so this static field keeps no activity alive.
     */
    private static Context appContext;

    private ApiClient() {}

    /** Call once, before any activity can touch the network (MyApp.onCreate). */
    public static synchronized void init(Context context) {
        // A repeat call returns here, so the first context and base URL stay in effect;
        // synchronized keeps concurrent first calls from building twice.
        if (http != null) return;
        appContext = context.getApplicationContext();

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(chain -> chain.proceed(
                        chain.request().newBuilder()
                                .header("Accept", "application/json")
                                .build()));

        // Request log (method + URL only) on debuggable builds only.
        if ((appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // BASIC logs request and response lines only, without headers or bodies.
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            builder.addInterceptor(logging);
        }

        http = builder.build();

        // Retrofit requires the base URL to end in '/', and relative paths resolve under it, so
        // "user_login.php" becomes .../api/user_login.php.
        laravel = new Retrofit.Builder()
                .baseUrl(System.getProperty("qruitend.api_url", "https://backend.example/api/"))
                .client(http)
                .addConverterFactory(new JsonObjectConverterFactory())
                .build()
                .create(LaravelApi.class);
    }

    public static LaravelApi laravel() {
        checkInit();
        return laravel;
    }

    public static OkHttpClient http() {
        checkInit();
        return http;
    }

    /**
     * Package-private, for ApiError's message lookup.
     */
    static Context appContext() {
        checkInit();
        return appContext;
    }

    /**
     * Throws IllegalStateException from any accessor used before init.
     */
    private static void checkInit() {
        if (http == null) {
            throw new IllegalStateException("ApiClient.init() must be called from MyApp.onCreate()");
        }
    }
}
