// Stand-in for the ad service's ad request (not the real ad SDK): nothing loads it.
package com.google.android.gms.ads;

public class c_2 {
    public static class a {
        public a b(String testDevice) {
            return this;
        }

        public c_2 a() {
            return new c_2();
        }
    }
}
