// Stand-in for the ad service's listener (not the real ad SDK). The stand-in never calls it.
package com.google.android.gms.ads;

public abstract class a_2 {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
