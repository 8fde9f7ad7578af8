/*
 * Gives the app's screens shared bitmap helpers: fitting, flipping, rotating, shrinking and
 * box-blurring pictures, drawing a view into a bitmap, and standing a picked photo upright from
 * its EXIF orientation. It also checks and requests runtime permissions, and it keeps a flag in
 * the "editor" preferences that marks the editor data as unpacked. onCreate fills activity,
 * context and dataDir, so a subclass must call super.onCreate before it uses them. The editor data
 * counts as ready only when loadEditorData has stored the flag and the "gradient" folder also
 * exists under dataDir.
 */
package base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * What the crop and editor screens share: bitmap helpers, the storage permission, EXIF
 * orientation and the editor's unpacked data.
 */
public class BaseActivity extends AppCompatActivity {
    /** Longest side of the image that the background blur works on. */
    private static final int BLUR_BASE_SIZE = 120;
    /** Blur radius, in pixels of the blur base, at 100 percent. */
    private static final int MAX_BLUR_RADIUS = 12;
    /**
     * Key of the boolean in the "editor" preferences that loadEditorData writes and isDataReady
     * reads.
     */
    private static final String DATA_READY = "dataReady";

    /**
     * Both hold this activity once onCreate has run, and are null before that.
     */
    protected Activity activity;
    protected Context context;
    /** Where ZipDataTask unpacks data.zip. */
    protected File dataDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        context = this;
        // Taken from ZipDataTask.dataFolder, so this is the same folder that the task unpacks
        // into.
        dataDir = ZipDataTask.dataFolder(this);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        // createBitmap sizes the result to the bounding box of the turned picture, so 90 or 270
        // degrees swaps width and height.
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales the bitmap, up or down, to the largest size that fits inside width x height with the
     * same ratio.
     */
    public Bitmap fitBitmap(Bitmap bitmap, int width, int height) {
        // Example: 400x200 into 100x100 gives min(0.25, 0.5) = 0.25, so the result is 100x50.
        return scaledBy(bitmap, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
    }

    public Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // It keeps the ratio like fitBitmap, so the result is not stretched to exactly width x
        // height.
        return fitBitmap(bitmap, width, height);
    }

    public Bitmap flipBitmap(Bitmap bitmap, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        // A factor of -1 mirrors along that axis, and createBitmap moves the result back to the
        // origin, so the size stays the same.
        matrix.postScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A small copy of the bitmap: the background is stretched over the frame anyway, and the blur
     * stays quick while the slider moves.
     */
    public Bitmap prepareBlurBitmap(Bitmap bitmap) {
        // Example: 1200x600 gives 120/1200 = 0.1, so the copy is 120x60. A 100x80 bitmap keeps
        // scale 1, because min with 1f stops any enlargement.
        return scaledBy(bitmap, Math.min(1f, (float) BLUR_BASE_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight())));
    }

    /** A copy scaled by the factor on both sides, never narrower or lower than one pixel. */
    private static Bitmap scaledBy(Bitmap bitmap, float scale) {
        // The floor of 1 keeps a thin picture from rounding to zero, which createScaledBitmap
        // rejects. Example: 1000x5 at 0.12 becomes 120 x round(0.6) = 120x1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * A box-blurred copy: each pixel becomes the mean of its neighbours within a radius that grows
     * with percent, first along the rows, then along the columns. 0 percent gives a sharp copy.
     */
    public Bitmap blurBitmap(Bitmap bitmap, int percent) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Integer maths: 50 percent gives 6 px, while 1 to 8 percent give 0 (8*12/100 = 0), so
        // those percentages return a sharp copy.
        int radius = percent * MAX_BLUR_RADIUS / 100;
        if (radius > 0) {
            // The first pass runs along the rows (step 1, rows width apart). The second runs down
            // the columns (step width, columns 1 apart) and reads the first pass's output, so the
            // two passes together make a square box.
            blurLines(pixels, width, height, radius, 1, width);
            blurLines(pixels, height, width, radius, width, 1);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Blurs each of lineCount lines of the given length; step is the distance between two pixels
     * of a line in the array, lineStep the distance between the starts of two lines.
     */
    private static void blurLines(int[] pixels, int length, int lineCount, int radius, int step, int lineStep) {
        // Each line is copied out first, so every mean is taken from values that have not been
        // blurred yet, even though the results are written back into the same array.
        int[] line = new int[length];
        for (int l = 0; l < lineCount; l++) {
            int start = l * lineStep;
            for (int i = 0; i < length; i++) {
                line[i] = pixels[start + i * step];
            }
            for (int i = 0; i < length; i++) {
                // The window is cut off at the ends of the line, and n shrinks with it, so edge
                // pixels average fewer neighbours and do not darken.
                int from = Math.max(0, i - radius);
                int to = Math.min(length - 1, i + radius);
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = from; k <= to; k++) {
                    // The unsigned shift keeps the alpha byte from sign-extending into a negative
                    // value.
                    a += line[k] >>> 24;
                    r += (line[k] >> 16) & 0xff;
                    g += (line[k] >> 8) & 0xff;
                    b += line[k] & 0xff;
                }
                // Example: radius 2 at i = 0 gives from 0 and to 2, so n = 3.
                int n = to - from + 1;
                // The division truncates, and each mean is at most 255, so no channel spills into
                // its neighbour's byte.
                pixels[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    /**
     * What the view shows on screen, drawn into a new bitmap of its size.
     */
    public Bitmap captureView(View view) {
        // The view must already be laid out, because a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * True when every permission is granted; otherwise they are requested with requestCode, and
     * the answer arrives in onRequestPermissionsResult.
     */
    public boolean checkPermissions(Activity activity, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // The whole array is requested, not only the permission that is missing. The loop
                // stops at the first permission that is not granted.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * For a permission denied for good: only the app's settings page can grant it now.
     */
    public void showSettingsDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Need Permissions")
                .setMessage("This app needs permission to use this feature. You can grant it in app settings.")
                .setPositiveButton("GOTO SETTINGS", (dialog, which) -> {
                    dialog.cancel();
                    // Opens the system page of this app's details, identified by a "package" URI
                    // with the app's package name.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
                .show();
    }

    /**
     * The EXIF orientation of the picture at uri, or null when it has none that can be read.
     */
    public Integer getOrientationInfo(Uri uri) {
        // The stream is closed on every path. An IOException, or a RuntimeException such as
        // NumberFormatException from a non-numeric tag, both end in null.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            String orientation = new ExifInterface(in).getAttribute(ExifInterface.TAG_ORIENTATION);
            return orientation == null ? null : Integer.valueOf(orientation);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The bitmap turned and mirrored as the picture's EXIF orientation says, so that it stands
     * upright.
     */
    public Bitmap applyOrientation(Bitmap bitmap, Uri uri) {
        Integer orientation = getOrientationInfo(uri);
        Matrix matrix = new Matrix();
        // A missing orientation counts as normal. Normal, undefined and unknown values reach
        // default and get back the same bitmap object, not a copy.
        switch (orientation == null ? ExifInterface.ORIENTATION_NORMAL : orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Transpose is a quarter turn followed by a left-right mirror.
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                // Transverse is a quarter turn the other way followed by the same mirror.
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        // For the 90 and 270 degree cases the result has width and height swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * True once data.zip has been unpacked whole into dataDir.
     */
    public boolean isDataReady() {
        // The flag alone is not enough: the "gradient" folder must also be present in dataDir.
        return editorPreferences().getBoolean(DATA_READY, false) && new File(dataDir, "gradient").isDirectory();
    }

    /**
     * Called after ZipDataTask has unpacked the data: from now on isDataReady is true, so the zip
     * is not unpacked again.
     */
    public void loadEditorData() {
        // apply writes to disk in the background, but the value is visible to isDataReady at once.
        editorPreferences().edit().putBoolean(DATA_READY, true).apply();
    }

    private SharedPreferences editorPreferences() {
        // The private preferences file "editor" holds only the DATA_READY flag here.
        return getSharedPreferences("editor", MODE_PRIVATE);
    }
}
