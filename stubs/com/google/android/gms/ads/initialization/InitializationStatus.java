// Stand-in for the Google Mobile Ads SDK, which is not served here: same shapes, no real ads.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
