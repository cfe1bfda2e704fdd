package startup;

import com.google.android.gms.ads.MobileAds;

import adinit.AdInitCallback;

/**
 * Starts the Mobile Ads SDK for the activity held by an AdInitCallback.
 */
public class MobileAdsInitializer {
    public static void start(AdInitCallback callback) {
        MobileAds.initialize(callback.activity, callback);
    }
}
