// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an interstitial loaded by an adapter.
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationInterstitialAd {
    void showAd(Context context);
}
