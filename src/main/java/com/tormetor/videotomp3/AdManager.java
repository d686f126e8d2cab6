/*
 * Keeps one lazily created AdManager shared through the class and loads banner ads into the AdView
 * it is given, building a fresh default request on each call.
 */
package com.tormetor.videotomp3;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Loads the banner ads. One shared instance.
 */
public class AdManager {

    private static AdManager instance;

    /**
     * Creates the instance on the first call, so callers never get null.
     */
    public static synchronized AdManager getInstance() {
        initialize();
        return instance;
    }

    // creates the shared instance if there is none yet
    public static synchronized void initialize() {
        if (instance == null) {
            instance = new AdManager();
        }
    }

    public void loadBanner(AdView adView, Context context) {
        adView.loadAd(new AdRequest.Builder().build());
    }
}
