/*
 * Runs both ways a photo reaches the crop screen, a pick from home and a share, with an 80x40 JPEG
 * tagged to be turned a quarter; each test then reads the static CropImageActivity.sourceBitmap
 * and expects it upright with blue near its top-left corner.
 */
package zalneria.mfsp.whtsdpmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** An 80x40 photo whose EXIF data says it stands upright when turned 90 degrees clockwise. */
    private static File turnedPhoto(String name) throws Exception {
        File jpeg = Screens.writePhoto(Screens.photo(80, 40), name);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // saveAttributes writes the tag back into the JPEG file, while the stored pixels stay 80
        // wide and 40 high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return jpeg;
    }

    private static void assertBlue(int pixel) {
        // The loose bounds allow for JPEG compression and scaling to shift the colour; the failure
        // message is the pixel in hex.
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 50 && Color.green(pixel) < 50);
    }

    @Test
    public void launchPicksAPhotoIntoTheCropScreen() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.appOpenManager);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        Screens.click(home, R.id.ivPick);
        // Under Robolectric no picker opens; the shadow only records the intent, so its action can
        // be checked and a result sent back to it.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File jpeg = turnedPhoto("picked.jpg");
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));

        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertTrue(crop.getBooleanExtra("isFromHome", false));
        Bitmap upright = CropImageActivity.sourceBitmap;
        // 80x40 turned a quarter gives 40 wide by 80 high; MediaStandIn decodes without applying
        // EXIF, so this turn is done by the app.
        assertEquals(40, upright.getWidth());
        assertEquals(80, upright.getHeight());
        assertBlue(upright.getPixel(2, 2));
    }

    @Test
    public void sharedPhotoOpensInTheCropScreen() throws Exception {
        File jpeg = turnedPhoto("shared.jpg");
        Screens.grantStorage();
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg));
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, share).setup().get();
        // sourceBitmap may still be null when setup returns, so poll for it.
        Screens.waitFor(() -> CropImageActivity.sourceBitmap != null);
        // Turned upright once and fitted to the 320x358 frame.
        Bitmap fitted = CropImageActivity.sourceBitmap;
        assertEquals(crop.findViewById(R.id.flCrop).getHeight(), fitted.getHeight());
        // Upright the photo is 40x80; fitting its 80 height to the 358 frame height scales it by
        // 4.475, and 40 x 4.475 = 179.
        assertEquals(179, fitted.getWidth());
        assertBlue(fitted.getPixel(2, 2));
        // The crop view starts out covering the whole fitted width.
        assertEquals(fitted.getWidth(), crop.cropView.getCroppedImage().getWidth());
    }
}
