// Stand-in for the ad service's banner view (not the real ad SDK): it loads nothing, so its
// listener never hears of a loaded ad and the view stays as the activity left it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(c_2 request) {
    }

    public void setAdListener(a_2 listener) {
    }
}
