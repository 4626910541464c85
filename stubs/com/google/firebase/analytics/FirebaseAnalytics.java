package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service (not served by any registry here): it records nothing.
 */
public class FirebaseAnalytics {

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }
}
