// Stand-in for the ad service's mediation adapter, which no registry here serves: only the class
// that MenuActivity names as the key of its network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
