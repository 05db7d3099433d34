// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): a banner loaded by an adapter.
package com.google.android.gms.ads.mediation;

import android.view.View;

public interface MediationBannerAd {
    View getView();
}
