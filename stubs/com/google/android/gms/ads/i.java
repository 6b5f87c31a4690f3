// Stand-in for the ad service's video controller (not the real ad SDK): no video ever plays.
package com.google.android.gms.ads;

public class i {
    public void a(a callbacks) {
    }

    public abstract static class a {
        public void onVideoEnd() {
        }
    }
}
