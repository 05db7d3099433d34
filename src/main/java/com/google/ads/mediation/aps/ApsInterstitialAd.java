/*
 * Loads and shows a full-screen ad for the mediation layer. First, load reads the server parameter
 * JSON, may pass its appId and test flag to c_2, and sends a t0_2 request whose size is built from
 * the adId alone, with this object as the h_2 listener. Then onSuccess hands the returned markup
 * to a j_2 built with the k_2 listener, whose onAdLoaded stores the view and reports success. That
 * success yields the callback for later ad events and show failures. showAd needs the stored view
 * and then starts DTBInterstitialActivity in a new task.
 */
package com.google.ads.mediation.aps;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.amazon.device.ads.DTBInterstitialActivity;
import com.amazon.device.ads.b_2;
import com.amazon.device.ads.c_2;
import com.amazon.device.ads.h_2;
import com.amazon.device.ads.j_2;
import com.amazon.device.ads.k_2;
import com.amazon.device.ads.q3_2;
import com.amazon.device.ads.t0_2;
import com.amazon.device.ads.u0_2;
import com.amazon.device.ads.v0_2;
import com.amazon.device.ads.x0_2;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;

import org.json.JSONObject;

/**
 * The mediation interface gives the caller showAd, while h_2 is the listener type the request
 * reports to through onSuccess and onFailure.
 */
public class ApsInterstitialAd implements MediationInterstitialAd, h_2 {

    /**
     * Null until sendLoadSuccess stores what the load callback's onSuccess returns; sendAdEvent
     * and showAd both check it.
     */
    protected MediationInterstitialAdCallback mediationInterstitialAdCallback;
    protected MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback;

    /**
     * The interstitial ad that is loaded.
     */
    private View mInterstitialAd = null;
    /**
     * Created in onSuccess with the listener below and kept as a field after that method returns.
     */
    private j_2 apsAdInterstitial;
    private Context context;


    /**
     * Validates the configuration and starts the request; results arrive later in onSuccess or
     * onFailure, and each early return reports one failure.
     */
    public void load(MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration,
                     MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback) {
        // Stored before any check so the failures below can reach the caller.
        this.mediationAdLoadCallback = mediationAdLoadCallback;
        context = mediationInterstitialAdConfiguration.getContext();
        // A missing context reports code 105 here, where the banner path uses 104.
        if (context == null) {
            sendLoadFailure(
                    AdapterUtil.createAdError(
                            105, "aps requires an context to load ads."));
            return;
        }

        // Stays null if reading or parsing the parameter throws, because the catch only prints the
        // trace; a JSON without adId instead gives an empty string from optString.
        String adId = null;
        try {
            String parameter = mediationInterstitialAdConfiguration.getServerParameters().getString("parameter");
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


        t0_2 aaxAdRequest = new t0_2();
        // Unlike the banner's 320 by 50 size, this size is built from the adId alone, with no
        // dimensions.
        v0_2.a_2 dtbAdSize = new v0_2.a_2(adId);
        aaxAdRequest.C(dtbAdSize);
        // This object is passed as the h_2 listener, whose onSuccess and onFailure follow.
        aaxAdRequest.u(this);
    }


    @Override
    public void onFailure(@NonNull b_2 dtbAdErrorInfo) {
        AdError error;
        try {
            // The code is the ordinal of the enum constant returned by a(), so it depends on that
            // enum's declaration order, e.g. the first constant gives code 0; the message comes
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
        // Reading the markup sits outside the try, so an exception here propagates to the caller
        // rather than being reported as a load failure.
        String markup = q3_2.c(dtbAdResponse);
        try {
            // An exception from building the j_2 or passing it the markup reports one failure with
            // code -1; success comes later from the listener's onAdLoaded.
            apsAdInterstitial = new j_2(context, listener);
            apsAdInterstitial.a(markup);
        } catch (Exception e) {
            sendLoadFailure(AdapterUtil.createAdError(-1, "Couldn't construct ApsAdInterstitial"));
        }
    }

    /**
     * Bridges the interstitial's callbacks to the mediation layer: onAdLoaded completes the load,
     * onAdFailed fails it, and the rest except onVideoCompleted become AdEvents.
     */
    private k_2 listener = new k_2() {
        @Override
        public void onAdLoaded(View loadedView) {
            // From here the view is non-null, which is the condition showAd checks before starting
            // the activity.
            mInterstitialAd = loadedView;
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

        @Override
        public void onVideoCompleted(View view) {
            // Passes this listener and the view to x0_2.a; no AdEvent is sent for this callback.
            x0_2.a(this, view);
        }
    };

    /**
     * Sends the appropriate ad events to the {@link #mediationInterstitialAdCallback}.
     *
     * @param adEvent AdEvent type to forward to the callback
     */
    protected void sendAdEvent(AdapterUtil.AdEvent adEvent) {
        // Events that arrive before a successful load have no callback to go to and are dropped.
        if (mediationInterstitialAdCallback == null) {
            return;
        }
        switch (adEvent) {
            case OPENED:
                mediationInterstitialAdCallback.onAdOpened();
                break;
            case CLICKED:
                mediationInterstitialAdCallback.reportAdClicked();
                break;
            case CLOSED:
                mediationInterstitialAdCallback.onAdClosed();
                break;
            case IMPRESSION:
                mediationInterstitialAdCallback.reportAdImpression();
                break;
            case LEFT_APPLICATION:
                mediationInterstitialAdCallback.onAdLeftApplication();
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
     * Notifies GMA when an interstitial ad has loaded successfully.
     */
    protected void sendLoadSuccess() {
        if (mediationAdLoadCallback != null) {
            // The returned ad callback is what sendAdEvent and showAd report to, so nothing
            // reaches the caller before this runs.
            mediationInterstitialAdCallback = mediationAdLoadCallback.onSuccess(this);
        }
    }


    @Override
    public void showAd(@NonNull Context context) {
        // A null view means onAdLoaded has not fired; the warning is always logged, but code 106
        // reaches the caller only if an ad callback is present.
        if (mInterstitialAd == null) {
            Log.w("APS_MEDIATION", "aps received call to show before successfully loading an ad.");

            AdError error = AdapterUtil.createAdError(106,
                    "aps received call to show before successfully loading an ad.");
            if (mediationInterstitialAdCallback != null) {
                mediationInterstitialAdCallback.onAdFailedToShow(error);
            }
            return;
        }
        Intent intent = new Intent(context, DTBInterstitialActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an Activity,
        // such as an application context, which Android otherwise rejects.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
