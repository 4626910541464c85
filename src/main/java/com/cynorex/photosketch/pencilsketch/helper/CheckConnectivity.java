package com.cynorex.photosketch.pencilsketch.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, unlike FirstActivity.checkOnlineState, which
 * counts a connection in progress too.
 */
public class CheckConnectivity {
    private final Context context;

    public CheckConnectivity(Context context) {
        this.context = context;
    }

    public boolean haveNetworkConnection() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
