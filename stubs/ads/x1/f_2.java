// Stand-in for the ad SDK (no network, no real ad): the ad request under its other name.
package x1;

import ads.AdRequest;

public class f_2 extends AdRequest {
    public static class a_2 {
        public f_2 c() {
            return new f_2();
        }
    }
}
