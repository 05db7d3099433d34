/*
 * Loads a banner for the mediation layer in two asynchronous stages. First, load reads the server
 * parameter JSON, may pass its appId and test flag to c_2, and sends a 320x50 t0_2 request with
 * this object as the h_2 listener. Then onSuccess renders the returned markup into a b1_2 view
 * built with the g listener. Only that listener's onAdLoaded stores the view and reports success,
 * which yields the banner callback that later ad events are forwarded to, while failures at any
 * stage go through sendLoadFailure.
 */
package com.google.ads.mediation.aps;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.amazon.device.ads.b1_2;
import com.amazon.device.ads.b_2;
import com.amazon.device.ads.c_2;
import com.amazon.device.ads.g;
import com.amazon.device.ads.h_2;
import com.amazon.device.ads.q3_2;
import com.amazon.device.ads.t0_2;
import com.amazon.device.ads.u0_2;
import com.amazon.device.ads.v0_2;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

import org.json.JSONObject;

/**
 * APS banner ad. Requests a 320x50 ad from APS and, once the returned markup has been
 * rendered into a view, passes it on to the {@link #mediationAdLoadCallback}.
 */
public class ApsBannerAd implements MediationBannerAd, h_2 {

    /**
     * Null until sendLoadSuccess stores what the load callback's onSuccess returns; sendAdEvent
     * drops every event while it is null.
     */
    protected MediationBannerAdCallback mediationBannerAdCallback;
    protected MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback;

    private Context context;

    /**
     * Set only by the listener's onAdLoaded, so getView returns null until the markup has
     * rendered.
     */
    private View adView = null;

    /**
     * Created in onSuccess with the listener below and kept as a field after that method returns.
     */
    private b1_2 dTBAdView;

    @NonNull
    @Override
    public View getView() {
        return adView;
    }

    /**
     * Validates the configuration and starts the request; results arrive later in onSuccess or
     * onFailure, and each early return reports one failure.
     */
    public void load(MediationBannerAdConfiguration mediationBannerAdConfiguration,
                     MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback) {
        // Stored before any check so the failures below can reach the caller.
        this.mediationAdLoadCallback = mediationAdLoadCallback;
        context = mediationBannerAdConfiguration.getContext();
        if (context == null) {
            sendLoadFailure(
                    AdapterUtil.createAdError(
                            104, "aps requires an context to load ads."));
            return;
        }
        // Stays null if reading or parsing the parameter throws, because the catch only prints the
        // trace; a JSON without adId instead gives an empty string from optString.
        String adId = null;
        try {
            String parameter = mediationBannerAdConfiguration.getServerParameters().getString("parameter");
            JSONObject jsonObject = new JSONObject(parameter);
            adId = jsonObject.optString("adId");
            // Runs only while c_2.s() returns false, so once it returns true the appId and test
            // values of later configurations are not passed on.
            if (!c_2.s()) {
                String appId = jsonObject.optString("appId");
                c_2.l(appId, context);
                // Only a test value of exactly 1 enables test mode: "test":1 gives true, while 0,
                // 2 or a missing key give false.
                boolean testMode = jsonObject.optInt("test", 0) == 1;
                c_2.c(testMode);
                c_2.b(testMode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null means the parameter could not be read or parsed, empty means the JSON had no adId;
        // both cases report code 101.
        if (adId == null) {
            sendLoadFailure(AdapterUtil.createAdError(101, "aps requires an not null ad Id."));
            return;
        }

        if (TextUtils.isEmpty(adId)) {
            sendLoadFailure(AdapterUtil.createAdError(101, "aps requires an not null ad Id."));
            return;
        }


        t0_2 dTBAdRequest = new t0_2();
        // The size is fixed at 320 by 50 and is not taken from the configuration.
        v0_2 dtbAdSize = new v0_2(320, 50, adId);
        dTBAdRequest.C(dtbAdSize);
        // This object is passed as the h_2 listener, whose onSuccess and onFailure follow.
        dTBAdRequest.u(this);
    }

    @Override
    public void onFailure(@NonNull b_2 dtbAdErrorInfo) {
        AdError error;
        try {
            // The code is the ordinal of the enum constant returned by a(), so it depends on that
            // enum's declaration order, e.g. the third constant gives code 2; the message comes
            // from b().
            error = AdapterUtil.createAdError(dtbAdErrorInfo.a().ordinal(), dtbAdErrorInfo.b());
            if (error == null)
                error = AdapterUtil.createAdError(-1, "uncaught error");
        } catch (Exception e) {
            e.printStackTrace();
            error = AdapterUtil.createAdError(-1, "uncaught error");
        } catch (Throwable t) {
            // Report the failure before letting a fatal error propagate.
            sendLoadFailure(AdapterUtil.createAdError(-1, "uncaught error"));
            throw t;
        }
        sendLoadFailure(error);
    }


    @Override
    public void onSuccess(@NonNull u0_2 dtbAdResponse) {
        String markup;
        try {
            // An exception from reading the markup, building the view or loading it reports one
            // failure with code -1; success is not reported here but by the listener's onAdLoaded.
            markup = q3_2.c(dtbAdResponse);
            dTBAdView = new b1_2(context, listener);
            dTBAdView.l(markup);
        } catch (Exception e) {
            sendLoadFailure(AdapterUtil.createAdError(-1, "Couldn't construct DTBAdView"));
        }

    }


    /**
     * Bridges the view's callbacks to the mediation layer: onAdLoaded completes the load,
     * onAdFailed fails it, and the rest become AdEvents for sendAdEvent.
     */
    private g listener = new g() {
        @Override
        public void onAdLoaded(View loadedView) {
            // Stored before success is reported so getView already returns it while the success
            // callback runs.
            adView = loadedView;
            sendLoadSuccess();
        }

        @Override
        public void onAdLeftApplication(View view) {
            sendAdEvent(AdapterUtil.AdEvent.LEFT_APPLICATION);
        }

        @Override
        public void onAdClicked(View view) {
            sendAdEvent(AdapterUtil.AdEvent.CLICKED);
        }

        @Override
        public void onAdOpen(View view) {
            sendAdEvent(AdapterUtil.AdEvent.OPENED);
        }

        @Override
        public void onImpressionFired(View view) {
            sendAdEvent(AdapterUtil.AdEvent.IMPRESSION);
        }

        @Override
        public void onAdClosed(View view) {
            sendAdEvent(AdapterUtil.AdEvent.CLOSED);
        }

        @Override
        public void onAdFailed(View view) {
            // The view argument is not used; this failure always reports code -1.
            sendLoadFailure(AdapterUtil.createAdError(-1, "uncaught error"));
        }
    };

    /**
     * Sends the appropriate ad events to the {@link #mediationBannerAdCallback}.
     *
     * @param adEvent AdEvent type to forward to the callback
     */
    protected void sendAdEvent(AdapterUtil.AdEvent adEvent) {
        // Events that arrive before a successful load have no callback to go to and are dropped.
        if (mediationBannerAdCallback == null) {
            return;
        }
        switch (adEvent) {
            case OPENED:
                mediationBannerAdCallback.onAdOpened();
                break;
            case CLICKED:
                mediationBannerAdCallback.reportAdClicked();
                break;
            case CLOSED:
                mediationBannerAdCallback.onAdClosed();
                break;
            case IMPRESSION:
                mediationBannerAdCallback.reportAdImpression();
                break;
            case LEFT_APPLICATION:
                mediationBannerAdCallback.onAdLeftApplication();
                break;
            default:
                break;
        }
    }

    /**
     * Notifies GMA when an ad has failed loading.
     *
     * @param adError The error that occurred during ad loading.
     */
    protected void sendLoadFailure(AdError adError) {
        // Without a load callback the failure is ignored.
        if (mediationAdLoadCallback != null) {
            mediationAdLoadCallback.onFailure(adError);
        }
    }

    /**
     * Notifies GMA when a banner ad has loaded successfully.
     */
    protected void sendLoadSuccess() {
        if (mediationAdLoadCallback != null) {
            // The returned ad callback is what sendAdEvent delivers to, so events can only reach
            // the caller after this runs.
            mediationBannerAdCallback = mediationAdLoadCallback.onSuccess(this);
        }
    }
}
