// Stand-in for Google Mobile Ads' AdMob adapter, which no registry here serves: only its class is
// used, as the key of the AdMob extras in an AdRequest.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
