// Stand-in for Amazon's APS SDK (com.amazon.device.ads): the callback of a bid request.
package com.amazon.device.ads;

public interface h_2 {
    void onSuccess(u0_2 response);

    void onFailure(b_2 error);
}
