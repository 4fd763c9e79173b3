// Stand-in for the ads SDK, which is not served here: names the network whose extras a request carries.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
