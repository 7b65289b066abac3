/*
 * Reports whether the device has a connected active network, and returns false when the
 * connectivity service is unavailable or no network is active, so callers can stop before sending
 * a request.
 */
package com.privevex.qruitend;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device has a network connection before a request is sent. */
public class CheckInternet {

    /** True when an active network is connected (the name is spelled as its callers call it). */
    public static boolean isNetworkStatusAvialable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
