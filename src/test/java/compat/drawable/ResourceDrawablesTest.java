/*
 * Loads the app's a_press drawable through ResourceDrawables once with the application theme and
 * once without. It checks that the two bitmaps agree in width and in one pixel, and that an id
 * with no drawable behind it raises Resources.NotFoundException.
 */
package compat.drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zalneria.mfsp.whtsdpmaker.R;

@RunWith(RobolectricTestRunner.class)
public class ResourceDrawablesTest {
    @Test
    public void loadsTheAppsDrawablesWithOrWithoutATheme() {
        Context app = RuntimeEnvironment.getApplication();
        // The style is set first so that app.getTheme() carries it into getDrawableWithTheme.
        app.setTheme(R.style.AppTheme);
        Bitmap themed = ((BitmapDrawable) ResourceDrawables.getDrawableWithTheme(app, R.drawable.a_press, app.getTheme())).getBitmap();
        Bitmap plain = ((BitmapDrawable) ResourceDrawables.getDrawable(app, app, R.drawable.a_press)).getBitmap();
        assertEquals(plain.getWidth(), themed.getWidth());
        assertEquals(plain.getPixel(1, 1), themed.getPixel(1, 1));
        // Not found by AppCompat, nor by the ResourcesCompat fallback.
        assertThrows(Resources.NotFoundException.class, () -> ResourceDrawables.getDrawable(app, app, 0x7f7f0000));
    }
}
