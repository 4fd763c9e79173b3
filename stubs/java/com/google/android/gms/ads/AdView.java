// Stand-in for the ads SDK, which is not served here: a banner that shows a plain placeholder
// for the loaded request instead of an ad fetched from a server.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;

public class AdView extends TextView {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        boolean nonPersonalized = request.getNetworkExtrasBundle(AdMobAdapter.class) != null
                && "1".equals(request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        setText("Ad " + adUnitId + (nonPersonalized ? " (non-personalized)" : ""));
    }
}
