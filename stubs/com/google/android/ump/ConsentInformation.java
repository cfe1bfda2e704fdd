// Stand-in for the Google UMP consent SDK, which is not served here: consent is never required.
package com.google.android.ump;

import android.app.Activity;
import android.util.Log;

public class ConsentInformation {
    private static final String TAG = "ConsentInformation";

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    ConsentInformation() {
    }

    /** Succeeds at once. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        Log.d(TAG, "requestConsentInfoUpdate");
        success.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds() {
        return true;
    }
}
