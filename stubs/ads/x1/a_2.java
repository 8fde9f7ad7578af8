// Stand-in for the ad SDK (no network, no real ad): why an ad could not be shown.
package x1;

public class a_2 {
}
