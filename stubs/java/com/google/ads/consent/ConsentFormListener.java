// Stand-in for the ad-consent SDK, which is not served here: the events of the consent form.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {}
    public void onConsentFormError(String errorDescription) {}
    public void onConsentFormOpened() {}
    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {}
}
