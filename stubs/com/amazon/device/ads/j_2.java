// Stand-in for Amazon's APS SDK (com.amazon.device.ads): an interstitial. Its markup renders
// in an ad view (b1_2) sharing the listener; once rendered it is the current interstitial, the
// one DTBInterstitialActivity shows.
package com.amazon.device.ads;

import android.content.Context;
import android.text.TextUtils;

public class j_2 {
    static j_2 current;

    final b1_2 view;

    public j_2(Context context, k_2 listener) {
        view = new b1_2(context, listener);
    }

    /** Renders the markup; the listener hears onAdLoaded or onAdFailed. */
    public void a(String markup) {
        if (!TextUtils.isEmpty(markup)) {
            current = this;
        }
        view.l(markup);
    }
}
