package com.brilarix;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.brilarix.lite.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The ad banner at the foot of a screen, loaded with the user's consent: consent code 2 asks for
 * non-personalized ads.
 */
class AdBanner {

	private final Activity activity;
	private final int placement;
	private int consent;

	AdBanner(Activity activity, int placement) {
		this.activity = activity;
		this.placement = placement;
	}

	void setConsent(int consentStatusCode) {
		consent = consentStatusCode;
		loadBanner();
	}

	void loadBanner() {
		ViewGroup container = activity.findViewById(R.id.ad_container);
		AdView adView = new AdView(activity);
		adView.setAdUnitId("banner-" + placement);
		AdRequest.Builder request = new AdRequest.Builder();
		if (consent == 2) {
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
		adView.loadAd(request.build());
		container.removeAllViews();
		container.addView(adView);
	}
}
