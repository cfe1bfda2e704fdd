// Stand-in for the Google Mobile Ads SDK, which is not served here: same shapes, no real ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/** A banner view that draws nothing. */
public class AdView extends View {
    private static final String TAG = "AdView";

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.d(TAG, "loadAd");
    }

    public void destroy() {
        Log.d(TAG, "destroy");
    }
}
