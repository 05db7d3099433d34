/*
 * Routes GMA's mediation banner and interstitial loads for APS to a new ApsBannerAd or
 * ApsInterstitialAd, which performs the load and answers on the given callback.
 */
package com.google.ads.mediation.aps;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;

/** The APS mediation adapter GMA calls: each load gets a new ApsBannerAd or ApsInterstitialAd. */
public class ApsAdapter extends Adapter {
    @Override
    public void loadBannerAd(MediationBannerAdConfiguration configuration,
            MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback) {
        // A fresh object per request keeps each load's state and callback apart from other loads.
        new ApsBannerAd().load(configuration, callback);
    }

    @Override
    public void loadInterstitialAd(MediationInterstitialAdConfiguration configuration,
            MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback) {
        new ApsInterstitialAd().load(configuration, callback);
    }
}
