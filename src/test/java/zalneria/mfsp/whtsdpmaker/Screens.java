/*
 * Shared test helpers: a four-quarter colour photo, writing a bitmap to cache, a polling wait that
 * runs the main looper while background threads work, and builders that reach each screen as the
 * app does, home to crop to editor. Crop is reached by setting the static
 * CropImageActivity.sourceBitmap and waiting until the screen replaces it. The editor is then
 * built from the intent crop started once Done finishes it. The touch, click and dialog helpers
 * idle the main looper after acting, so posted work has run before the next assertion.
 */
package zalneria.mfsp.whtsdpmaker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;


import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: a test photo, waiting for the app's background work, opening screens. */
final class Screens {
    private Screens() {
    }

    /** A photo in four colours: red top left, green top right, blue bottom left, yellow bottom right. */
    static Bitmap photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            // Quarter i sits in column i%2 and row i/2, so 0 is top left and 3 bottom right; on
            // 200x100 each quarter is 100x50.
            canvas.drawRect(i % 2 * width / 2f, i / 2 * height / 2f, (i % 2 + 1) * width / 2f, (i / 2 + 1) * height / 2f, paint);
        }
        return bitmap;
    }

    static File writePhoto(Bitmap bitmap, String name) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG for names ending .png, otherwise JPEG, both at quality 100.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** Runs the main looper, letting background threads work, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Up to 1000 rounds 10 ms apart, about ten seconds plus looper time, then one last check
        // that fails with timed out.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** What Android does before the application starts: the manifest's lifecycle provider. */
    static void startLifecycle() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "zalneria.mfsp.whtsdpmaker.lifecycle-process");
    }

    static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The crop screen as the home screen opens it, with the storage permission granted. */
    static CropImageActivity openCrop(Bitmap photo) {
        grantStorage();
        CropImageActivity.sourceBitmap = photo;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class,
                new Intent().putExtra("isFromHome", true)).setup().get();
        // Once loaded, the screen swaps sourceBitmap for its own fitted copy, so a different
        // object means it is ready.
        waitFor(() -> CropImageActivity.sourceBitmap != photo);
        return crop;
    }

    /** The activity that the screen started last, created, started and laid out. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails, naming the intent, when nothing was started or another activity was.
        assertTrue(String.valueOf(intent), intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The editor as the crop screen opens it, once its effect thumbnails are ready. */
    static EditorScreenActivity openEditor(Bitmap photo) {
        CropImageActivity crop = openCrop(photo);
        click(crop, R.id.ivDone);
        waitFor(crop::isFinishing);
        EditorScreenActivity editor = next(crop, EditorScreenActivity.class);
        // Waiting on the list's visibility means tests start with the thumbnails already made.
        waitFor(() -> editor.findViewById(R.id.rcEffect).getVisibility() == View.VISIBLE);
        return editor;
    }

    /** One finger down at from, moved to to, and lifted. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // The move and lift are stamped 10 and 20 ms after the press, all sharing one down time.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    static void press(AlertDialog dialog, int button) {
        // Clicking the button runs its listener; the idle then lets whatever it posted run.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        // Fails when the view has no click listener, since performClick then returns false.
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
