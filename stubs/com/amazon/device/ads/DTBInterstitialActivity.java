// Stand-in for Amazon's APS SDK (com.amazon.device.ads): the activity that shows the current
// interstitial (j_2): opened when it is created, closed when it is destroyed. The ad view reports
// its own impression once shown. Shown once: the interstitial stops being current on close.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Bundle;

public class DTBInterstitialActivity extends Activity {
    private j_2 ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = j_2.current;
        if (ad == null) {
            finish();
            return;
        }
        setContentView(ad.view);
        ad.view.listener.onAdOpen(ad.view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ad != null) {
            if (j_2.current == ad) {
                j_2.current = null;
            }
            ad.view.listener.onAdClosed(ad.view);
        }
    }
}
