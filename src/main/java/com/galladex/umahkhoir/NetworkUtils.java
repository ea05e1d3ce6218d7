/*
 * Static helpers that report connectivity. init must run before the checks mean anything: until
 * then appContext is null and both checks answer false.
 */
package com.galladex.umahkhoir;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's network, read from the system's connectivity service. The app's
 * activity hands over the application context when it is created.
 */
public final class NetworkUtils {

    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        // Only the application context is kept, so the static field doesn't hold an activity
        // alive.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = appContext == null ? null
                : (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // Only a Wi-Fi network counts here; a connected mobile or other network gives false here
        // but true from isAvailable.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
