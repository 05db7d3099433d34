// Stand-in for Amazon's APS SDK (com.amazon.device.ads): the listener of an interstitial:
// the ad view's events plus a finished video.
package com.amazon.device.ads;

import android.view.View;

public interface k_2 extends g {
    void onVideoCompleted(View view);
}
