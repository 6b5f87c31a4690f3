// Stand-in for the ad service's interstitial ad (not the real ad SDK): it loads nothing, so it is
// never ready and never shows.
package com.google.android.gms.ads;

import android.content.Context;

public class g {
    public g(Context context) {
    }

    public void a(String adUnitId) {
    }

    public void a(c_2 request) {
    }

    public boolean a() {
        return false;
    }

    public void b() {
    }
}
