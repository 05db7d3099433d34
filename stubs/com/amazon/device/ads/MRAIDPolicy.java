// Stand-in for Amazon's APS SDK (com.amazon.device.ads): who handles MRAID in rendered ads.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}
