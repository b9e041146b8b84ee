// Stand-in for AdMob's mediation adapter class: only its class object is used, as the key of extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
