// Stand-in for the ad SDK (no network, no real ad): the load error under its other name.
package x1;

import ads.LoadAdError;

public class m_2 extends LoadAdError {
    public m_2(String message) {
        super(message);
    }
}
