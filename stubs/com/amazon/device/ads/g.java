// Stand-in for Amazon's APS SDK (com.amazon.device.ads): the listener of a rendered ad view.
package com.amazon.device.ads;

import android.view.View;

public interface g {
    void onAdLoaded(View view);

    void onAdLeftApplication(View view);

    void onAdClicked(View view);

    void onAdOpen(View view);

    void onImpressionFired(View view);

    void onAdClosed(View view);

    void onAdFailed(View view);
}
