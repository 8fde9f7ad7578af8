// Stand-in for the ad SDK (no network, no real ad): why an ad could not be shown.
package com.google.android.gms.ads;

public class AdError {
}
