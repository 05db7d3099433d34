// Stand-in for Amazon's APS SDK (com.amazon.device.ads): the default handling of
// k_2.onVideoCompleted. The ads here are display markup with no video, so there is nothing to do.
package com.amazon.device.ads;

import android.view.View;

public final class x0_2 {
    private x0_2() {
    }

    public static void a(k_2 listener, View view) {
    }
}
