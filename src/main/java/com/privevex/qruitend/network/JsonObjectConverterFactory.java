package com.privevex.qruitend.network;

import android.util.Log;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converter that reads and writes request and response bodies as
 * plain JSONObject instances.
 */
final class JsonObjectConverterFactory extends Converter.Factory {

    /**
     * Same tag as Api, so parse warnings appear alongside the call logs.
     */
    private static final String TAG = "Api";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    @Nullable
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
        // Returning null for any other type lets Retrofit try the next factory. Only exactly
        // JSONObject is handled here.
        if (type != JSONObject.class) return null;
        // Reads the whole body into memory as one string.
        return body -> parse(body.string());
    }

    /**
     * A 2xx reply that is not a JSON object (an HTML error page from a proxy,
     * a truncated body, a plain-text failure). Being an IOException, it
     * reaches the app as a call failure, not a crash.
     */
    static final class MalformedResponseException extends IOException {
        MalformedResponseException(String raw, Throwable cause) {
            super("Response is not a JSON object: "
                    + (raw.length() > 200 ? raw.substring(0, 200) + "…" : raw), cause);
        }
    }

    /**
     * Parses the reply body into a JSONObject. When the whole body is not one,
     * the text from the first '{' to the last '}' is tried instead, and the
     * ignored text around it is logged.
     */
    static JSONObject parse(String raw) throws MalformedResponseException {
        try {
            return new JSONObject(raw);
        } catch (JSONException notWholeBody) {
            // Example: "Notice: x<br>{"a":1}" parses as {"a":1} and logs "Notice: x<br> … ". The
            // first '{' and the last '}' must enclose a single object, so at least "{}" is needed.
            int open = raw.indexOf('{');
            int close = raw.lastIndexOf('}');
            if (open >= 0 && close > open) {
                try {
                    JSONObject body = new JSONObject(raw.substring(open, close + 1));
                    Log.w(TAG, "Ignored non-JSON text around the reply: "
                            + preview(raw.substring(0, open) + " … " + raw.substring(close + 1)));
                    return body;
                } catch (JSONException notEmbedded) {
                    // fall through to the malformed-response report below
                }
            }
            // The cause is the first parse error, not the one from the embedded attempt.
            throw new MalformedResponseException(raw, notWholeBody);
        }
    }

    /** Cuts logged text to at most 300 characters. */
    private static String preview(String ignored) {
        return ignored.length() > 300 ? ignored.substring(0, 300) + "…" : ignored;
    }

    @Nullable
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        if (type != JSONObject.class) return null;
        // Written in compact form as UTF-8 JSON.
        return object -> RequestBody.create(object.toString(), JSON);
    }
}
