// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): where an adapter reports a loaded
// interstitial's events, including a failed show.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationInterstitialAdCallback {
    void onAdOpened();

    void reportAdClicked();

    void onAdClosed();

    void reportAdImpression();

    void onAdLeftApplication();

    void onAdFailedToShow(AdError error);
}
