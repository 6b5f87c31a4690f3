// Stand-in for the ad service's ad request (not the real ad SDK): it holds the test device id.
package com.google.android.gms.ads;

public class c_2 {
    final String testDevice;

    c_2(String testDevice) {
        this.testDevice = testDevice;
    }

    public static class a {
        private String testDevice;

        public a b(String testDevice) {
            this.testDevice = testDevice;
            return this;
        }

        public c_2 a() {
            return new c_2(testDevice);
        }
    }
}
