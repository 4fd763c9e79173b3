// Stand-in for the ad-consent SDK, which is not served here: a plain dialog that offers the
// options the builder asked for and stores the choice.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
    private final Builder builder;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    /**
     * Calls onConsentFormLoaded at once without loading anything; the SDK loads the form in a web
     * view first and may report onConsentFormError instead.
     */
    public void load() {
        builder.listener.onConsentFormLoaded();
    }

    public void show() {
        final List<ConsentStatus> choices = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (builder.personalized) { choices.add(ConsentStatus.PERSONALIZED); labels.add("Personalized ads"); }
        if (builder.nonPersonalized) { choices.add(ConsentStatus.NON_PERSONALIZED); labels.add("Non-personalized ads"); }
        if (builder.adFree) { choices.add(ConsentStatus.UNKNOWN); labels.add("Ad-free version"); }
        // The privacy URL becomes the dialog's title, where the SDK's form shows it as a link.
        new AlertDialog.Builder(builder.context)
                .setTitle(String.valueOf(builder.privacyUrl))
                .setCancelable(false)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    ConsentStatus status = choices.get(which);
                    ConsentInformation.getInstance(builder.context).setConsentStatus(status);
                    builder.listener.onConsentFormClosed(status, status == ConsentStatus.UNKNOWN);
                })
                .show();
        builder.listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalized, nonPersonalized, adFree;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) { this.listener = listener; return this; }
        public Builder withPersonalizedAdsOption() { personalized = true; return this; }
        public Builder withNonPersonalizedAdsOption() { nonPersonalized = true; return this; }
        public Builder withAdFreeOption() { adFree = true; return this; }
        public ConsentForm build() { return new ConsentForm(this); }
    }
}
