// Stand-in for Amazon's APS SDK (com.amazon.device.ads): a bid request. Bids come from
// inventory (slot id to bid price), which a run fills; a slot without a bid gets NO_FILL. The
// answer is posted to the main looper, as a network answer would arrive later.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class t0_2 {
    public static final Map<String, Double> inventory = new HashMap<>();

    private v0_2 size;

    /** Sets the size (and slot) to request. */
    public void C(v0_2 size) {
        this.size = size;
    }

    /** Requests a bid; the callback hears of it on the main looper. */
    public void u(h_2 callback) {
        String slotId = size.slotId;
        Double price = inventory.get(slotId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (price == null) {
                callback.onFailure(new b_2(b_2.ErrorCode.NO_FILL, "no bid for slot " + slotId));
            } else {
                callback.onSuccess(new u0_2(slotId, price));
            }
        });
    }
}
