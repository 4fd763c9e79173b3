// Stand-in for the ad-consent SDK, which is not served here: the consent states.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
