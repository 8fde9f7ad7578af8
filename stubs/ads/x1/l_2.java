// Stand-in for the ad SDK (no network, no real ad): what a full-screen ad reports while it shows.
package x1;

public abstract class l_2 {
    /** The ad was dismissed. */
    public void b() {
    }

    /** The ad failed to show. */
    public void c(a_2 adError) {
    }

    /** The ad is showing. */
    public void e() {
    }
}
