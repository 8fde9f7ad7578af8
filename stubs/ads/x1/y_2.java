// Stand-in for the ad SDK (no network, no real ad): the callback type an ad request config keeps.
package x1;

public interface y_2 {
}
