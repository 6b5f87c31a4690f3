// Stand-in for the ad service's video options (not the real ad SDK).
package com.google.android.gms.ads;

public class j {
    final boolean startMuted;

    j(boolean startMuted) {
        this.startMuted = startMuted;
    }

    public static class a {
        private boolean startMuted;

        public a a(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        public j a() {
            return new j(startMuted);
        }
    }
}
