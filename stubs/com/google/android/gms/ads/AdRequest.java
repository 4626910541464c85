package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request (not served by any registry here): a plain value that the
 * app builds once and hands to its ad view.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
