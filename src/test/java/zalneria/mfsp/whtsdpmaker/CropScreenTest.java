/*
 * Drives CropImageActivity under Robolectric through the storage permission dialogs, an unloadable
 * picture, rotation, ratio buttons, dragging the crop window, and Done. The screen takes its photo
 * from the static CropImageActivity.sourceBitmap, so tests set that field before building and read
 * it back to see what the screen did. Screens supplies the four-colour photo and the click, press,
 * drag and wait helpers.
 */
package zalneria.mfsp.whtsdpmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CropScreenTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Builds the screen as home opens it, with the 200x100 photo, without granting storage itself,
     * and idles the main looper so whatever the start posted has run.
     */
    private static CropImageActivity openWithoutPermission() {
        CropImageActivity.sourceBitmap = Screens.photo(200, 100);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class,
                new Intent().putExtra("isFromHome", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return crop;
    }

    /**
     * Checks that the newest dialog is showing and that its AppCompat title matches, so a wrong
     * dialog fails here rather than at the button press.
     */
    private static AlertDialog dialog(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    @Test
    public void storagePermissionGrantedDeniedAndDeniedForGood() {
        CropImageActivity crop = openWithoutPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(crop).getLastRequestedPermission();
        // 51 is the request code the screen asked with; every result below is sent back under it.
        assertEquals(51, request.requestCode);
        // With the rationale flag on, a denial brings up Permission Denied, and its positive
        // button must ask again, giving a new request object.
        shadowOf(crop.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        crop.onRequestPermissionsResult(51, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        Screens.press(dialog("Permission Denied"), DialogInterface.BUTTON_POSITIVE);
        assertNotSame(request, shadowOf(crop).getLastRequestedPermission());
        // Once storage is granted the photo is loaded, arriving scaled from 200 to 320 wide.
        Screens.grantStorage();
        crop.onRequestPermissionsResult(51, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(320, CropImageActivity.sourceBitmap.getWidth());

        CropImageActivity cancelled = openWithoutPermission();
        cancelled.onRequestPermissionsResult(51, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        Screens.press(dialog("Permission Denied"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());

        // With the rationale flag off, a denial gives Need Permissions instead, whose positive
        // button opens this app's page in system settings.
        shadowOf(crop.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        CropImageActivity refused = openWithoutPermission();
        refused.onRequestPermissionsResult(51, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        Screens.press(dialog("Need Permissions"), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(refused).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:zalneria.mfsp.whtsdpmaker", settings.getDataString());
    }

    @Test
    public void aFileThatCannotBeShownGivesTheDialog() {
        Screens.grantStorage();
        // With no bitmap and a home start there is nothing to show, so the unsupported-file dialog
        // appears and its negative button closes the screen.
        CropImageActivity.sourceBitmap = null;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class,
                new Intent().putExtra("isFromHome", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Selected file not support.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Screens.press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(crop.isFinishing());

        // A shared picture that cannot be read must not bring back the one from an earlier crop.
        CropImageActivity.sourceBitmap = Screens.photo(200, 100);
        // The stream points at a cache file that was never written, so loading fails even though
        // sourceBitmap still holds a photo.
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(crop.getCacheDir(), "gone.jpg")));
        CropImageActivity shared = Robolectric.buildActivity(CropImageActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A new dialog must appear, not the one left from the first half.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        Screens.press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shared.isFinishing());
    }

    @Test
    public void rotateTurnsThePhotoAQuarterEachTap() {
        CropImageActivity crop = Screens.openCrop(Screens.photo(200, 100));
        Bitmap before = CropImageActivity.sourceBitmap;
        Screens.click(crop, R.id.ivRotate);
        Bitmap turned = CropImageActivity.sourceBitmap;
        // A quarter turn swaps the sides, 320x160 to 160x320, and blue from the bottom left lands
        // top left, which is a clockwise turn.
        assertEquals(before.getHeight(), turned.getWidth());
        assertEquals(Color.BLUE, turned.getPixel(2, 2));
        // The crop view must take the turned picture too, its window starting across the whole new
        // width.
        assertEquals(turned.getWidth(), crop.cropView.getCroppedImage().getWidth());
        // Four quarter turns in all bring red back to the top left.
        for (int i = 0; i < 3; i++) {
            Screens.click(crop, R.id.ivRotate);
        }
        assertEquals(Color.RED, CropImageActivity.sourceBitmap.getPixel(2, 2));
    }

    @Test
    public void ratioButtonsShapeTheWindowAndShowWhichIsPressed() {
        CropImageActivity crop = Screens.openCrop(Screens.photo(200, 100));
        int[] buttons = {R.id.btn1_1, R.id.btn3_4, R.id.btn4_3, R.id.btn9_16, R.id.btn16_9, R.id.btnFree};
        int[] pressed = {R.drawable.a_press, R.drawable.b_press, R.drawable.c_press, R.drawable.d_press, R.drawable.e_press, R.drawable.free_press};
        // Free is expected at 2, the shape of the whole 320x160 picture.
        float[] ratios = {1f, 3 / 4f, 4 / 3f, 9 / 16f, 16 / 9f, 2f};
        for (int i = 0; i < buttons.length; i++) {
            Screens.click(crop, buttons[i]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Bitmap window = crop.cropView.getCroppedImage();
            assertEquals(ratios[i], (float) window.getWidth() / window.getHeight(), 0.03f);
            for (int b = 0; b < buttons.length; b++) {
                ImageView button = crop.findViewById(buttons[b]);
                // Only the pressed button is tagged "1" and shows its _press drawable; every other
                // one is tagged "0" with some other image.
                assertEquals(b == i ? "1" : "0", button.getTag());
                assertEquals(b == i, shadowOf(button.getDrawable()).getCreatedFromResId() == pressed[b]);
            }
        }
        Screens.drag(crop.cropView, 0, 99, 100, 150);
        // Pressing Free while it is already chosen keeps the dragged 220 wide window instead of
        // resetting it.
        Screens.click(crop, R.id.btnFree);
        assertEquals(220, crop.cropView.getCroppedImage().getWidth());
    }

    @Test
    public void dragResizesAndMovesTheWindowInsideThePicture() {
        CropImageActivity crop = Screens.openCrop(Screens.photo(200, 100));
        // The 320x160 picture lies at y 99..259 of the 320x358 view; the window starts over it all.
        Screens.drag(crop.cropView, 0, 99, 100, 150);
        Bitmap window = crop.cropView.getCroppedImage();
        assertEquals(220, window.getWidth());
        assertEquals(109, window.getHeight());
        assertEquals(Color.YELLOW, window.getPixel(window.getWidth() - 1, window.getHeight() - 1));
        // A drag starting inside the window moves it without resizing, and it stops at the
        // picture's top-left corner, which is red.
        Screens.drag(crop.cropView, 200, 200, -400, -400);
        window = crop.cropView.getCroppedImage();
        assertEquals(220, window.getWidth());
        assertEquals(Color.RED, window.getPixel(0, 0));
        // The window now spans x 0..220 and y 99..208, so (220,208) is its bottom right; pulling
        // that corner far out stops at the picture edge, at 320 wide.
        Screens.drag(crop.cropView, 220, 208, 900, 900);
        assertEquals(320, crop.cropView.getCroppedImage().getWidth());
    }

    @Test
    public void doneUnpacksTheDataOnceAndOpensTheEditorWithTheCrop() {
        CropImageActivity crop = Screens.openCrop(Screens.photo(200, 100));
        // 1:1 on the 320x160 picture gives a 160 square, which the editor then receives through
        // sourceBitmap.
        Screens.click(crop, R.id.btn1_1);
        Screens.click(crop, R.id.ivDone);
        Screens.waitFor(crop::isFinishing);
        assertEquals(160, CropImageActivity.sourceBitmap.getWidth());
        assertEquals(160, CropImageActivity.sourceBitmap.getHeight());
        // The unpack leaves four gradient files, the same four rows the editor's gradient list
        // shows.
        assertEquals(4, new File(crop.getFilesDir(), "data/gradient").list().length);
        assertEquals(EditorScreenActivity.class.getName(), shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
        assertTrue(crop.isDataReady());

        // The data is already unpacked, so this Done finishes straight away with no waiting.
        CropImageActivity again = Screens.openCrop(Screens.photo(200, 100));
        Screens.click(again, R.id.ivDone);
        assertTrue(again.isFinishing());
    }

    @Test
    public void aBrokenUnpackSaysDataMissingAndBackLeaves() throws Exception {
        CropImageActivity crop = Screens.openCrop(Screens.photo(200, 100));
        // A plain file named data blocks the folder the unpack needs, so it fails: a Data missing
        // toast, and the screen stays open until Back.
        assertTrue(new File(crop.getFilesDir(), "data").createNewFile());
        Screens.click(crop, R.id.ivDone);
        Screens.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Data missing", ShadowToast.getTextOfLatestToast());
        assertFalse(crop.isFinishing());
        Screens.click(crop, R.id.ivBack);
        assertTrue(crop.isFinishing());
    }
}
