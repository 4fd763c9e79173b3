// Stand-in for the ad-consent SDK, which is not served here: the answer to a status request.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);
    void onFailedToUpdateConsentInfo(String errorDescription);
}
