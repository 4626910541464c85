package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's full-screen ad; the app only holds references to it.
 */
public class InterstitialAd {
}
