package com.jallevan.sport.bicycle;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Interstitial ad. One is requested at creation and the next one as soon as a shown ad is closed,
 * so showAD() has only to show it.
 */
public class GAdv {

    private InterstitialAd interstitial;

    public GAdv(Activity activity) {
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(activity.getString(R.string.ad_unit_id));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestAD();
            }
        });
        requestAD();
    }

    public void showAD() {
        // The library shows only a loaded ad; until one has loaded it shows nothing.
        interstitial.show();
    }

    private void requestAD() {
        interstitial.loadAd(new AdRequest.Builder().build());
    }
}
