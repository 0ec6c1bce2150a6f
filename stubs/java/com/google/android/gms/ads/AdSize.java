// Stand-in for the ad service's banner sizes (no ad SDK is served here).
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();
}
