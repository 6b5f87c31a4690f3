// Stand-in for the ad service's native ad view (not the real ad SDK): it loads nothing, so its
// listener never hears of a loaded ad and the view stays as the activity left it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class NativeExpressAdView extends AdView {
    private final i videoController = new i();

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoOptions(j videoOptions) {
    }

    public i getVideoController() {
        return videoController;
    }
}
