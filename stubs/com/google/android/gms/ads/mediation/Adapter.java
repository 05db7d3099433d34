// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): the mediation adapter class that
// GMA instantiates and asks to load ads. Only the two load calls used here.
package com.google.android.gms.ads.mediation;

public abstract class Adapter {
    public abstract void loadBannerAd(MediationBannerAdConfiguration configuration,
            MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback);

    public abstract void loadInterstitialAd(MediationInterstitialAdConfiguration configuration,
            MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback);
}
