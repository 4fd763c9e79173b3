/*
 * Gets the user's ad consent through the Google consent SDK and reports the outcome to a
 * ConsentCallback as an integer code: 1 for personalized and 2 for non-personalized.
 * requestConsent starts an asynchronous status update. Its listener either reports a known status
 * at once, or, for an unknown status in or near the EEA, builds and loads a consent form and
 * passes it to the callback once loaded. The built form is kept in consentForm so the load
 * listener can hand over the same instance. Every status read and write goes through the
 * ConsentInformation bound to the BrilarixActivity instance.
 */
package com.brilarix;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

class ConsentHelper {

    private ConsentForm consentForm;
    private ConsentCallback listener;

    /**
     * True when the request location is in the EEA or cannot be determined, so an unknown location
     * is handled like the EEA.
     */
    static boolean isInEea() {
        return ConsentInformation.getInstance(BrilarixActivity.getInstance()).isRequestLocationInEeaOrUnknown();
    }

    /**
     * Codes match those passed to ConsentCallback.onConsentStatus, plus 0 for UNKNOWN and any
     * status not listed.
     */
    static int consentStatusCode() {

        switch(ConsentInformation.getInstance(BrilarixActivity.getInstance()).getConsentStatus())  {
            case PERSONALIZED:
                return 1;
            case NON_PERSONALIZED:
                return 2;
            case UNKNOWN:
           default:
                return 0;
        }
    }

    ConsentHelper(ConsentCallback listener) {
        this.listener = listener;
    }

    /**
     * After this, consentStatusCode reports 0 until a status is stored again.
     */
    void resetConsent() {
        ConsentInformation.getInstance(BrilarixActivity.getInstance()).setConsentStatus(ConsentStatus.UNKNOWN);
    }

    void requestConsent() {

        String[] publisherIds = {"pub-0000000000000000"};

        ConsentInformation.getInstance(BrilarixActivity.getInstance()).requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            // Three outcomes. An unknown status leads to a form or a default, PERSONALIZED reports
            // 1, and any other status reports 2.
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.

                if (consentStatus==ConsentStatus.UNKNOWN) {
                    // A form is built only in or near the EEA; elsewhere an unknown status is
                    // stored as PERSONALIZED and reported as 1.
                    if (isInEea()) {
                        URL privacyUrl = null;
                        try {
                            privacyUrl = new URL("https://privacy.example/doku.php?id=privacy_policy");
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        // consentForm is assigned before load() is called, so onConsentFormLoaded
                        // can pass this same instance to the callback. The form offers
                        // personalized, non-personalized and ad-free choices.
                        consentForm = new ConsentForm.Builder(BrilarixActivity.getInstance(), privacyUrl)
                                .withListener(new ConsentFormListener() {
                                    // The form is not shown here; the callback receives it and
                                    // decides when to show it.
                                    @Override
                                    public void onConsentFormLoaded() {
                                        // Consent form loaded successfully.
                                        listener.onConsentFormLoaded(consentForm);
                                    }

                                    @Override
                                    public void onConsentFormError(String errorDescription) {
                                        // Consent form error.
                                    }

                                    // An ad-free choice goes to onConsentFormDismissed instead of
                                    // a status code. Otherwise PERSONALIZED gives 1, and any other
                                    // status, UNKNOWN included, gives 2.
                                    @Override
                                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                        // Consent form was closed.
                                        if (userPrefersAdFree==true) {
                                            listener.onConsentFormDismissed();
                                        }
                                        else if (consentStatus == ConsentStatus.PERSONALIZED) {
                                                listener.onConsentStatus(1);
                                        }
                                        else {
                                            listener.onConsentStatus(2);
                                        }

                                    }

                                    @Override
                                    public void onConsentFormOpened() {
                                        // Consent form is open.
                                    }
                                })
                                .withPersonalizedAdsOption()
                                .withNonPersonalizedAdsOption()
                                .withAdFreeOption()
                                .build();

                        // Loading finishes asynchronously and ends in onConsentFormLoaded or
                        // onConsentFormError.
                        consentForm.load();

                    } else {
                        ConsentInformation.getInstance(BrilarixActivity.getInstance()).setConsentStatus(ConsentStatus.PERSONALIZED);
                        listener.onConsentStatus(1);
                    }
                } else if (consentStatus == ConsentStatus.PERSONALIZED) {
                    listener.onConsentStatus(1);
                } else {
                    listener.onConsentStatus(2);

                }

            }

            // A failed update is treated like the non-EEA case: PERSONALIZED is stored and 1 is
            // reported.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                ConsentInformation.getInstance(BrilarixActivity.getInstance()).setConsentStatus(ConsentStatus.PERSONALIZED);
                listener.onConsentStatus(1);
            }
        });

    } // end requestConsent()

    /**
     * Implemented by the caller. In this class onConsentStatus only ever receives 1 or 2.
     */
    public interface ConsentCallback {
        void onConsentStatus(int consentStatusCode);
        void onConsentFormLoaded(ConsentForm consentForm);
        void onConsentFormDismissed();
    }

}
