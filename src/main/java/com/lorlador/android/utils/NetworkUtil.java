/*
 * Two static checks over ConnectivityManager: shouldUploadWithCurrentNetwork first requires some
 * connected network, then defers to wifiAvailable when the wifi-only preference is set.
 */
package com.lorlador.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorlador.android.ApplicationPreferences;

/**
 * Answers whether the current network may be used for transfers.
 */
public class NetworkUtil {

    /**
     * True when a network is connected and, if the user allows uploads on wifi only,
     * that network is wifi.
     */
    public static boolean shouldUploadWithCurrentNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, as in airplane mode.
        if (active == null || !active.isConnected()) {
            return false;
        }

        if (new ApplicationPreferences(context).onlyUploadOnWifi()) {
            // With wifi-only set and only mobile data connected, this returns false.
            return wifiAvailable(context);
        }
        return true;
    }

    /**
     * True when wifi is connected.
     */
    public static boolean wifiAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks the wifi network itself rather than the active one, so it can be true while
        // another network is the default.
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }
}
