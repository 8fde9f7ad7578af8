/*
 * Starts the app's flow: a tap on ivPick opens a picker for any image. The chosen picture is
 * decoded, stood upright from its EXIF orientation and handed to CropImageActivity through the
 * static sourceBitmap, before that screen opens with isFromHome set.
 */
package zalneria.mfsp.whtsdpmaker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import base.BaseActivity;

/**
 * The launcher: the user picks a photo from the gallery, and it goes to the crop screen.
 */
public class HomeActivity extends BaseActivity {
    /**
     * Request code that matches the picker's result in onActivityResult.
     */
    private static final int PICK_PHOTO = 1;

    /** Where the editor saves: an app folder inside the public Pictures folder. */
    public static String savePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DP Maker").getPath();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        findViewById(R.id.ivPick).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_PHOTO);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a result without a URI returns here, and the
        // crop screen is not opened.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // decodeStream returns null for data it cannot decode. applyOrientation opens the URI
            // a second time to read the EXIF data.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            CropImageActivity.sourceBitmap = bitmap == null ? null : applyOrientation(bitmap, uri);
        } catch (IOException e) {
            e.printStackTrace();
            CropImageActivity.sourceBitmap = null;
        }
        // An unreadable pick leaves sourceBitmap null, and the crop screen says it is not supported.
        startActivity(new Intent(this, CropImageActivity.class).putExtra("isFromHome", true));
    }
}
