/*
 * Static queries on the active network: every call asks the ConnectivityManager afresh, and a
 * missing active network reads as offline.
 */
package com.Tortera.rhoma;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Answers from the device's active network whether, and over what, the app can go online. */
public final class ConnectivityChecker {

    private ConnectivityChecker() { }

    private static NetworkInfo activeNetwork() {
        // Needs RhomaApplication.context to be set before any of these methods runs.
        ConnectivityManager manager = (ConnectivityManager)
                RhomaApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    public static boolean isAvailable() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isWifiConnected() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(int type) {
        NetworkInfo network = activeNetwork();
        // Only the active network counts: with both Wi-Fi and mobile up, just the one the system
        // made active reports true.
        return network != null && network.isConnected() && network.getType() == type;
    }
}
