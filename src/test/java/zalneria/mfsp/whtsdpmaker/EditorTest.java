/*
 * Opens the editor as the app does, through the crop screen with the four-colour photo, and checks
 * each tool. The tools are the square frame with the photo over a blurred copy, the blur and
 * rotate sliders, gradient and colour backgrounds, flips, effect thumbnails, finger moves and
 * pinches, the back dialog, and saving. The field initialiser opens a fresh editor for every test
 * method. Helpers read the bitmap an ImageView shows, find RecyclerView rows once bound, and read
 * a row's card colour to see which item is chosen.
 */
package zalneria.mfsp.whtsdpmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    // The 200x100 photo is cropped whole, fitted to 320x160 and scaled into the 320x320 frame.
    private final EditorScreenActivity editor = Screens.openEditor(Screens.photo(200, 100));

    /**
     * Null when the view has no drawable, as the background does once a plain colour replaces its
     * picture.
     */
    private Bitmap shown(int id) {
        Drawable drawable = ((ImageView) editor.findViewById(id)).getDrawable();
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    /**
     * Scrolls the row in and waits until the list has bound a holder for it, since rows not laid
     * out have none.
     */
    private View item(int listId, int position) {
        RecyclerView list = editor.findViewById(listId);
        list.scrollToPosition(position);
        Screens.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The chosen item's card uses R.color.select and the others R.color.bottom_2.
     */
    private int highlight(int listId, int position) {
        return ((CardView) item(listId, position)).getCardBackgroundColor().getDefaultColor();
    }

    /** Whether the pixel is a mix of the two colours rather than one of them. */
    private static boolean blurred(int pixel) {
        // A pixel counts as mixed when red and green are both above 20; pure red or pure green,
        // the photo's top two quarters, fails it.
        return Color.red(pixel) > 20 && Color.green(pixel) > 20;
    }

    @Test
    public void opensSquareWithThePhotoOverItsBlur() {
        View frame = editor.findViewById(R.id.flEditor);
        // The frame is square, and the 320x160 crop shows 320 wide with red at its top left.
        assertEquals(frame.getWidth(), frame.getHeight());
        assertEquals(320, shown(R.id.ivTop).getWidth());
        assertEquals(Color.RED, shown(R.id.ivTop).getPixel(2, 2));
        assertTrue(blurred(shown(R.id.ivBg).getPixel(60, 15)));
    }

    @Test
    public void blurSliderSetsTheStrength() {
        SeekBar blur = editor.findViewById(R.id.sbBlur);
        // Progress drives both the percentage label and the background: at 0 the checked pixel
        // stays unmixed, and at 100 one is mixed.
        blur.setProgress(0);
        assertEquals("0%", ((TextView) editor.findViewById(R.id.txtBlur)).getText().toString());
        assertFalse(blurred(shown(R.id.ivBg).getPixel(59, 15)));
        blur.setProgress(100);
        assertEquals("100%", ((TextView) editor.findViewById(R.id.txtBlur)).getText().toString());
        assertTrue(blurred(shown(R.id.ivBg).getPixel(55, 15)));
    }

    @Test
    public void aGradientTapSetsTheBackground() {
        Screens.click(editor, R.id.btnGradient);
        // The four rows are the files the crop screen unpacked; the last one is decoded directly
        // to know the colour to expect.
        assertEquals(4, ((RecyclerView) editor.findViewById(R.id.rcGradient)).getAdapter().getItemCount());
        Bitmap last = BitmapFactory.decodeFile(new File(editor.getFilesDir(), "data/gradient/4.png").getPath());
        assertTrue(item(R.id.rcGradient, 3).findViewById(R.id.iv2).performClick());
        // The wait is needed because the background changes some time after the tap, not during
        // it.
        Screens.waitFor(() -> shown(R.id.ivBg) != null && shown(R.id.ivBg).getPixel(5, 5) == last.getPixel(0, 0));
        assertEquals(editor.getColor(R.color.select), highlight(R.id.rcGradient, 3));
        assertEquals(editor.getColor(R.color.bottom_2), highlight(R.id.rcGradient, 0));
    }

    @Test
    public void theColourBarPaintsTheBackgroundAfterItsFirstReport() {
        Screens.click(editor, R.id.btnColor);
        View bar = editor.findViewById(R.id.cSbColor);
        Screens.waitFor(() -> bar.getWidth() > 0);
        // Before any touch the background is still the blurred picture with no colour behind it,
        // though the bar has already reported once, so that first report must not repaint.
        assertTrue(editor.findViewById(R.id.ivBg).getBackground() == null && shown(R.id.ivBg) != null);
        long time = SystemClock.uptimeMillis();
        // A touch on the bar's last pixel picks white, its end colour, and a plain background
        // replaces the picture.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, 5, 0));
        assertNull(shown(R.id.ivBg));
        assertEquals(Color.WHITE, ((ColorDrawable) editor.findViewById(R.id.ivBg).getBackground()).getColor());
        // A flip leaves a chosen colour in place.
        Screens.click(editor, R.id.ivFlipHorizontal);
        assertNull(shown(R.id.ivBg));
    }

    @Test
    public void rotateSliderTurnsThePhoto() {
        Screens.click(editor, R.id.btnRotate);
        ((SeekBar) editor.findViewById(R.id.sbRotate)).setProgress(90);
        assertEquals(90f, editor.findViewById(R.id.ivTop).getRotation(), 0f);
        assertEquals("90", ((TextView) editor.findViewById(R.id.txtRotate)).getText().toString());
    }

    @Test
    public void flipsMirrorThePhotoAndItsBlur() {
        Screens.click(editor, R.id.ivFlipHorizontal);
        // The tag holds the flip state: "1" flipped, "0" not.
        assertEquals("1", editor.findViewById(R.id.ivFlipHorizontal).getTag());
        // Mirroring left to right puts green top left; adding a vertical flip brings yellow;
        // undoing the horizontal flip leaves blue.
        assertEquals(Color.GREEN, shown(R.id.ivTop).getPixel(2, 2));
        // The blurred background is mirrored as well, its top left now leaning green.
        assertTrue(Color.green(shown(R.id.ivBg).getPixel(2, 2)) > Color.red(shown(R.id.ivBg).getPixel(2, 2)));
        Screens.click(editor, R.id.ivFlipVertical);
        assertEquals(Color.YELLOW, shown(R.id.ivTop).getPixel(2, 2));
        Screens.click(editor, R.id.ivFlipHorizontal);
        assertEquals("0", editor.findViewById(R.id.ivFlipHorizontal).getTag());
        assertEquals(Color.BLUE, shown(R.id.ivTop).getPixel(2, 2));
    }

    @Test
    public void effectThumbnailsAreRenderedAndATapAppliesOneWithTheFlips() {
        RecyclerView effects = editor.findViewById(R.id.rcEffect);
        // Because openEditor waited for the list to show, the progress view is already gone and
        // all 15 rows exist.
        assertEquals(View.GONE, editor.findViewById(R.id.progressEffect).getVisibility());
        assertEquals(15, effects.getAdapter().getItemCount());
        Screens.click(editor, R.id.btnEffect);
        // Row 3's thumbnail is full 320 width with the photo's layout intact: red top left, yellow
        // bottom right.
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) item(R.id.rcEffect, 3).findViewById(R.id.iv1)).getDrawable()).getBitmap();
        assertEquals(320, thumbnail.getWidth());
        assertEquals(Color.RED, thumbnail.getPixel(2, 2));
        assertEquals(Color.YELLOW, thumbnail.getPixel(317, 157));
        // Flipping before applying shows the effect is drawn on the flipped photo, with green
        // ending up top left.
        Screens.click(editor, R.id.ivFlipHorizontal);
        assertTrue(item(R.id.rcEffect, 3).findViewById(R.id.iv2).performClick());
        Bitmap applied = shown(R.id.ivTop);
        assertEquals(Color.GREEN, applied.getPixel(2, 2));
        assertEquals(editor.getColor(R.color.select), highlight(R.id.rcEffect, 3));
        assertEquals(editor.getColor(R.color.bottom_2), highlight(R.id.rcEffect, 0));
        // Tapping the chosen effect again keeps the very same bitmap, so nothing is redrawn.
        assertTrue(item(R.id.rcEffect, 3).findViewById(R.id.iv2).performClick());
        assertSame(applied, shown(R.id.ivTop));
    }

    @Test
    public void fingersMoveAndScaleThePhoto() {
        View top = editor.findViewById(R.id.ivTop);
        // Moving one finger by (30,-20) shifts the photo by the same amounts.
        Screens.drag(top, 100, 100, 130, 80);
        assertEquals(30f, top.getTranslationX(), 0.01f);
        assertEquals(-20f, top.getTranslationY(), 0.01f);
        // Two fingers moving from 100 to 200 apart double its size.
        long time = SystemClock.uptimeMillis();
        top.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The second finger goes down as pointer index 1, packed into the action's index bits.
        top.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100));
        // The first move, 100 apart, sets the start distance; the next, 200 apart, doubles it,
        // giving a scale of 200/100 = 2.
        top.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_MOVE, 100));
        top.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_MOVE, 200));
        assertEquals(2f, top.getScaleX(), 0.01f);
        assertEquals(2f, top.getScaleY(), 0.01f);
    }

    /**
     * Builds a two-pointer event at y 100, the first finger at x 100 and the second apart pixels
     * to its right.
     */
    private static MotionEvent fingers(long time, int action, float apart) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + i * apart;
            coords[i].y = 100;
        }
        // The trailing arguments give no meta or button state, x and y precision 1, and zero
        // device, edge flags, source and flags.
        return MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void onePanelAtATimeAndBackAsksBeforeLeaving() {
        // Opening a panel hides the other; the first Back closes the open panel, and the second
        // asks before leaving. Negative stays, positive finishes.
        Screens.click(editor, R.id.btnBlur);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.llBlur).getVisibility());
        Screens.click(editor, R.id.btnColor);
        assertEquals(View.GONE, editor.findViewById(R.id.llBlur).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.llColor).getVisibility());
        editor.onBackPressed();
        assertEquals(View.GONE, editor.findViewById(R.id.llColor).getVisibility());
        editor.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit without save?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Screens.press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        Screens.press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void saveWritesThePngOpensItsPreviewAndShowsTheInterstitial() {
        // The save goes under this cache folder through the static HomeActivity.savePath.
        HomeActivity.savePath = new File(editor.getCacheDir(), "DP Maker").getPath();
        Screens.click(editor, R.id.ivDone);
        Screens.waitFor(editor::isFinishing);
        ImagePreviewActivity preview = Screens.next(editor, ImagePreviewActivity.class);
        File saved = new File(preview.getIntent().getStringExtra("path"));
        assertTrue(preview.getIntent().getBooleanExtra("isEditor", false));
        assertEquals(HomeActivity.savePath, saved.getParent());
        // The name must be IMG-, eight digits, an underscore, six digits and .png.
        assertTrue(saved.getName(), saved.getName().matches("IMG-\\d{8}_\\d{6}\\.png"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        Bitmap picture = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.ivPreview)).getDrawable()).getBitmap();
        assertEquals(320, picture.getWidth());
        assertEquals(320, picture.getHeight());
        // The save is the full 320x320 frame, and (2,82) must be red from the photo's top-left
        // quarter.
        assertEquals(Color.RED, picture.getPixel(2, 82));
        // Exactly one InterstitialAd log line is expected after the save.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void aSaveThatCannotWriteSaysTryAgain() throws Exception {
        // A plain file sits where the save folder must go, so writing fails: a Try again toast,
        // the editor stays, and its frame is still laid out.
        File blocker = new File(editor.getCacheDir(), "file");
        assertTrue(blocker.createNewFile());
        HomeActivity.savePath = new File(blocker, "DP Maker").getPath();
        Screens.click(editor, R.id.ivDone);
        Screens.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Try again", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertNotEquals(0, editor.findViewById(R.id.flEditor).getWidth());
    }
}
