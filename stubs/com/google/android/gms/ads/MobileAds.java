// Stand-in for the Google Mobile Ads SDK, which is not served here: same shapes, no real ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static final String TAG = "MobileAds";

    public static void initialize(Context context) {
        Log.d(TAG, "initialize");
    }

    /** Logs and reports initialisation as complete at once. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.d(TAG, "initialize");
        if (listener != null) {
            listener.onInitializationComplete(new InitializationStatus() { });
        }
    }
}
