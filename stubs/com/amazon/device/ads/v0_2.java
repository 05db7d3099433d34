// Stand-in for Amazon's APS SDK (com.amazon.device.ads): the size of a requested ad and the
// slot it is requested for.
package com.amazon.device.ads;

public class v0_2 {
    final String slotId;

    /** Width and height are not kept: bids here depend on the slot only. */
    public v0_2(int width, int height, String slotId) {
        this.slotId = slotId;
    }

    /** An interstitial: full screen, so only the slot. */
    public static class a_2 extends v0_2 {
        public a_2(String slotId) {
            super(0, 0, slotId);
        }
    }
}
