/*
 * Deletes a leave by its id through the Laravel client and reports the result to the caller's
 * Callback: onSuccess once the server replies, or onError with the error message. The request is
 * issued with Api.ownerOf(context).
 */
package com.privevex.qruitend;

import android.content.Context;
import android.util.Log;

import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

public class DeleteLeaveApi {

    public interface Callback {
        void onSuccess();
        void onError(String message);
    }

    public static void deleteLeave(final Context context,
                                   final int leaveId,
                                   final Callback callback) {
        Api.call(Api.ownerOf(context),
                ApiClient.laravel().deleteLeave(leaveId),
                response -> {
                    Log.d("URL_DELETE_LEAVE>>>", String.valueOf(response));
                    callback.onSuccess();
                },
                error -> callback.onError(error.getMessage()));
    }
}
