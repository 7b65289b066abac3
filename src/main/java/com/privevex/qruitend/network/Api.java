package com.privevex.qruitend.network;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lifecycle-aware Retrofit call helper. Tied to a LifecycleOwner: in flight →
 * cancelled when the owner is destroyed; results are delivered only while the
 * owner is alive; failures go to the error handler, or to a toast when none
 * was given.
 */
public final class Api {

    private static final String TAG = "Api";

    public interface OnSuccess { void onSuccess(JSONObject data); }

    public interface OnError { void onError(ApiError error); }

    /** Ignore-everything error handler, for fire-and-forget callers. */
    public static final OnError IGNORE_ERRORS = error -> { };

    private Api() {}

    public static void call(LifecycleOwner owner, Call<JSONObject> call, OnSuccess onSuccess) {
        call(owner, call, onSuccess, null);
    }

    public static void call(LifecycleOwner owner, Call<JSONObject> call,
                            OnSuccess onSuccess, OnError onError) {
        // A null owner is allowed: the call then runs with no cancellation, and its result is
        // always delivered.
        Lifecycle lifecycle = owner != null ? owner.getLifecycle() : null;
        // A destroyed owner gets no call and no callback at all, not even onError.
        if (lifecycle != null && lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }

        // Observe the lifecycle to abort the whole call as soon as the owner
        // is destroyed.
        DefaultLifecycleObserver cancelOnDestroy = lifecycle == null ? null : new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner lifecycleOwner) {
                call.cancel();
            }
        };
        if (lifecycle != null) {
            // addObserver must run on the main thread, so call() with an owner has to be invoked
            // from there.
            lifecycle.addObserver(cancelOnDestroy);
        }

        // Endpoint path, for the log lines.
        final String endpoint = call.request().url().encodedPath();

        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> c, Response<JSONObject> response) {
                // Also removes the observer in both callbacks, so the lifecycle keeps no reference
                // once the call ends. A cancelled call, including one cancelled on destroy,
                // reaches neither handler.
                if (!stillWanted(c)) return;

                JSONObject body = response.body();
                // A non-2xx reply has no converted body. Its error body is read instead for the
                // server's message.
                if (!response.isSuccessful()) {
                    fail(ApiError.http(response.code(), parseErrorBody(response.errorBody())));
                    return;
                }
                // Retrofit gives a 2xx with no content, such as a 204, a null body. It is reported
                // as BAD_RESPONSE.
                if (body == null) {
                    fail(ApiError.fromThrowable(
                            new JsonObjectConverterFactory.MalformedResponseException("", null)));
                    return;
                }
                if (isRejected(body)) {
                    fail(ApiError.rejected(response.code(), body));
                    return;
                }
                // Exceptions thrown by the success handler are not turned
                // into an error callback.
                onSuccess.onSuccess(body);
            }

            @Override
            public void onFailure(Call<JSONObject> c, Throwable t) {
                if (!stillWanted(c)) return;
                // Also receives converter failures, which fromThrowable maps to BAD_RESPONSE.
                fail(ApiError.fromThrowable(t));
            }

            /** Don't deliver into a dead owner, and the callback is the terminal event either way. */
            private boolean stillWanted(Call<JSONObject> c) {
                if (lifecycle != null) lifecycle.removeObserver(cancelOnDestroy);
                return !c.isCanceled() && (lifecycle == null
                        || lifecycle.getCurrentState() != Lifecycle.State.DESTROYED);
            }

            private void fail(ApiError error) {
                // A rejection is an expected server answer: logged at info
                // level without a stack trace. Other failures are warnings.
                if (error.isRejected()) {
                    Log.i(TAG, endpoint + " → " + error);
                } else {
                    Log.w(TAG, endpoint + " → " + error, error.getCause());
                }
                // Pass IGNORE_ERRORS to suppress the fallback toast.
                if (onError != null) {
                    onError.onError(error);
                } else {
                    showError(owner, error);
                }
            }
        });
    }

    /** Fallback for callers with no error handler: a one-line toast. */
    public static void showError(LifecycleOwner owner, ApiError error) {
        // Only a Context owner, such as an Activity, gets a toast. Other owners, such as a
        // Fragment, get nothing.
        if (owner instanceof Context) {
            Toast.makeText((Context) owner, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The context as a LifecycleOwner, or null when it isn't one.
     */
    @Nullable
    public static LifecycleOwner ownerOf(@Nullable Context context) {
        return context instanceof LifecycleOwner ? (LifecycleOwner) context : null;
    }

    /** Media type of uploaded images. */
    private static final MediaType JPEG = MediaType.get("image/jpeg");

    /** A JPEG image as a multipart part, for upload endpoints. */
    public static MultipartBody.Part jpegPart(String field, String fileName, byte[] jpeg) {
        return MultipartBody.Part.createFormData(field, fileName,
                RequestBody.create(jpeg, JPEG));
    }

    /** An explicit "status": false or "error": true marks an endpoint rejection. */
    static boolean isRejected(JSONObject body) {
        // Absent flags count as success: {"status":false} and {"error":true} are rejected, while
        // {} and {"status":true} are not.
        return !body.optBoolean("status", true) || body.optBoolean("error", false);
    }

    /** The server's JSON error envelope, if the error body is one. */
    private static JSONObject parseErrorBody(ResponseBody body) {
        if (body == null) return null;
        try {
            // string() consumes the body, so it can be read only once. A non-JSON error page gives
            // null and the generic message.
            return new JSONObject(body.string());
        } catch (JSONException | IOException unparseable) {
            return null;
        }
    }
}
