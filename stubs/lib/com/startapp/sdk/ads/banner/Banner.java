// Stand-in for the StartApp SDK's banner view, an ad service that is not rebuilt here: a plain
// empty view that takes the banner's place in layouts and code and shows no ad.
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {
    public Banner(Context context) {
        super(context);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
