package com.lorbenex.newset;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Ads {

    /**
     * Loads the banner of the activity's layout (activity_main and activity_list hold one).
     */
    public static void showBanner(Activity activity) {
        AdView adView = (AdView) activity.findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
