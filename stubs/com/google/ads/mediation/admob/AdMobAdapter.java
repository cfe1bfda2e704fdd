// Stand-in for the Google Mobile Ads SDK, which is not served here: same shapes, no real ads.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
