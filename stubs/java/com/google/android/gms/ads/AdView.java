/* Stand-in for Google's Mobile Ads SDK, which no registry here serves: no ad server exists, so nothing loads or shows. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

/** The banner: an empty view, since no ad ever comes. */
public class AdView extends View {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "banner requested for " + adUnitId);
    }
}
