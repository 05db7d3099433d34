// Stand-in for Amazon's APS SDK (com.amazon.device.ads): a bid response and the ad markup
// that goes with the bid.
package com.amazon.device.ads;

public class u0_2 {
    final String markup;

    u0_2(String slotId, double price) {
        markup = "<html><body><div data-slot=\"" + slotId + "\">bid " + price + "</div></body></html>";
    }
}
