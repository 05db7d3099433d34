// Stand-in for Amazon's APS SDK (com.amazon.device.ads): the ad view. It renders the markup
// of a bid, reports its impression the first time it is attached to a window, and reports a
// click, which opens the ad's landing page outside the app, when it is clicked.
package com.amazon.device.ads;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

public class b1_2 extends WebView {
    final g listener;
    private boolean impressionFired;

    public b1_2(Context context, g listener) {
        super(context);
        this.listener = listener;
    }

    /** Renders the markup; empty markup fails. */
    public void l(String markup) {
        if (TextUtils.isEmpty(markup)) {
            listener.onAdFailed(this);
            return;
        }
        loadDataWithBaseURL(null, markup, "text/html", "UTF-8", null);
        listener.onAdLoaded(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!impressionFired) {
            impressionFired = true;
            listener.onImpressionFired(this);
        }
    }

    @Override
    public boolean performClick() {
        listener.onAdClicked(this);
        listener.onAdLeftApplication(this);
        return super.performClick();
    }
}
