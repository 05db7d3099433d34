// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): how an adapter hands a loaded ad
// (A) to GMA, getting back the callback (C) for that ad's events, or reports a failed load.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationAdLoadCallback<A, C> {
    C onSuccess(A ad);

    void onFailure(AdError error);
}
