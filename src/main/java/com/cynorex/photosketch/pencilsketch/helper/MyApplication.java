/*
 * Application subclass whose fields hold ad objects and a flag for the life of the process;
 * FirstActivity reaches it through getApplication() and keeps its single AdRequest here for reuse.
 */
package com.cynorex.photosketch.pencilsketch.helper;

import android.app.Application;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MyApplication extends Application {
    public AdRequest adRequest = null;
    public InterstitialAd mInterstitialAdFirst = null;
    public InterstitialAd mInterstitialAdSecond = null;
    public InterstitialAd mInterstitialThird = null;
    public InterstitialAd mInterstitialFourth = null;
    public boolean isFirst = false;
}
