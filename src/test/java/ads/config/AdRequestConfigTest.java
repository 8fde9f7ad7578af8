/*
 * Checks that AdRequestConfig.Builder hands out objects that keep the values they were built with.
 * It makes a default build and then a build with every setter used, and changes the builder again
 * afterwards. Both earlier objects must still hold their own values, and only a new build sees the
 * change.
 */
package ads.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import x1.y_2;

public class AdRequestConfigTest {
    @Test
    public void eachBuildKeepsTheValuesItWasBuiltWith() {
        AdRequestConfig.Builder builder = new AdRequestConfig.Builder();
        AdRequestConfig defaults = builder.build();
        y_2 callback = new y_2() {
        };
        AdRequestConfig set = builder.setPriority(3).setRetryCount(2).setDelay(500, false).setAllowSkip(true)
                .setUseCache(true).setForceRefresh(true).setCallback(callback).build();
        // These changes after the second build must not reach set, so build cannot leave its
        // objects reading the builder's fields.
        builder.setPriority(9).setRetryCount(7).setDelay(0, true).setAllowSkip(false).setCallback(null);

        assertEquals(1, defaults.getPriority());
        assertEquals(0, defaults.getRetryCount());
        assertEquals(0, defaults.getDelayMs());
        assertFalse(defaults.isHasDelay() || defaults.isAllowSkip() || defaults.isUseCache() || defaults.isForceRefresh());
        assertNull(defaults.getCallback());

        assertEquals(3, set.getPriority());
        assertEquals(2, set.getRetryCount());
        assertEquals(500, set.getDelayMs());
        // setDelay(500, false) keeps the 500 ms value while the delay flag stays off, so the two
        // are stored apart.
        assertFalse(set.isHasDelay());
        assertTrue(set.isAllowSkip() && set.isUseCache() && set.isForceRefresh());
        assertSame(callback, set.getCallback());
        assertEquals(9, builder.build().getPriority());
    }
}
