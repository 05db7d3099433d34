// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): where an adapter reports a loaded
// banner's events.
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdCallback {
    void onAdOpened();

    void reportAdClicked();

    void onAdClosed();

    void reportAdImpression();

    void onAdLeftApplication();
}
