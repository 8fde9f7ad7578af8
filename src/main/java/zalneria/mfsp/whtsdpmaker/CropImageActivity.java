/*
 * Lets the user crop an image before opening the editor screen. onCreate wires nine image buttons
 * to listeners from createClickListener. It then waits for the crop frame's first global layout,
 * so loadSourceImage can scale the picture to the frame's laid-out size. The picture lives in the
 * static sourceBitmap, which is either already set before launch or decoded from the intent's
 * stream Uri; each rotate replaces it, and so does Done with the cropped result. Done opens
 * EditorScreenActivity directly when isDataReady is true, or otherwise after ZipDataTask succeeds.
 * Storage permission is requested with code 51, and a grant retriggers loading.
 */
package zalneria.mfsp.whtsdpmaker;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.IOException;

import base.BaseActivity;
import base.ZipDataTask;
import zalneria.mfsp.whtsdpmaker.crop.CropImageView;

public class CropImageActivity extends BaseActivity {

    ImageView backButton, rotateButton, doneButton;
    CropImageView cropView;
    FrameLayout cropFrame;
    /**
     * Static, so it survives this activity instance. Rotate and Done each replace it with a new
     * bitmap.
     */
    public static Bitmap sourceBitmap;
    private ImageView freeRatioButton, ratio1x1Button, ratio3x4Button,
            ratio4x3Button, ratio9x16Button, ratio16x9Button;

    /**
     * Builds one listener that tells the buttons apart by identity. Each setOnClickListener call
     * in onCreate gets its own instance with the same behavior.
     */
    private View.OnClickListener createClickListener() {
        return view -> {
            if (view == backButton) {
                onBackPressed();
            } else if (view == rotateButton) {
                // Each tap turns the picture a further 90 degrees, so four taps bring it back to
                // where it started, and the crop view is reloaded with the result.
                sourceBitmap = BaseActivity.rotateBitmap(sourceBitmap, 90f);
                cropView.setImageBitmap(sourceBitmap);
            } else if (view == doneButton) {
                // The cropped image replaces the source bitmap before the editor is opened.
                sourceBitmap = cropView.getCroppedImage();
                if (isDataReady()) {
                    startActivity(new Intent(activity, EditorScreenActivity.class));
                    activity.finish();
                } else loadDataThenEdit();
            } else {
                // Any other view is one of the six ratio buttons, where tag "1" marks the selected
                // one and "0" the rest. Only a button tagged "0" reacts, so tapping the current
                // ratio again changes nothing. Otherwise all six buttons are reset to their
                // unselected images and tags before the tapped one is marked.
                if (view.getTag().toString().equals("0")) {
                    freeRatioButton.setTag("0");
                    ratio1x1Button.setTag("0");
                    ratio3x4Button.setTag("0");
                    ratio4x3Button.setTag("0");
                    ratio9x16Button.setTag("0");
                    ratio16x9Button.setTag("0");

                    freeRatioButton.setImageResource(R.drawable.free_normal);
                    ratio1x1Button.setImageResource(R.drawable.a_normal);
                    ratio3x4Button.setImageResource(R.drawable.b_normal);
                    ratio4x3Button.setImageResource(R.drawable.c_normal);
                    ratio9x16Button.setImageResource(R.drawable.d_normal);
                    ratio16x9Button.setImageResource(R.drawable.e_normal);

                    view.setTag("1");

                    if (view == freeRatioButton) {
                        freeRatioButton.setImageResource(R.drawable.free_press);

                        // Free mode lets the crop box take any shape. The same call is repeated 10
                        // ms later through a Handler on this thread's looper.
                        cropView.setFixedAspectRatio(false);
                        new Handler().postDelayed(() -> cropView.setFixedAspectRatio(false), 10);
                    } else if (view == ratio1x1Button) {
                        ratio1x1Button.setImageResource(R.drawable.a_press);

                        // Each fixed ratio passes width then height, e.g. 3, 4 for portrait 3:4
                        // and 4, 3 for landscape. The ratio is set before it is fixed, and both
                        // calls are repeated 10 ms later.
                        cropView.setAspectRatio(1, 1);
                        cropView.setFixedAspectRatio(true);
                        new Handler().postDelayed(() -> {
                            cropView.setAspectRatio(1, 1);
                            cropView.setFixedAspectRatio(true);
                        }, 10);
                    } else if (view == ratio3x4Button) {
                        ratio3x4Button.setImageResource(R.drawable.b_press);

                        cropView.setAspectRatio(3, 4);
                        cropView.setFixedAspectRatio(true);
                        new Handler().postDelayed(() -> {
                            cropView.setAspectRatio(3, 4);
                            cropView.setFixedAspectRatio(true);
                        }, 10);
                    } else if (view == ratio4x3Button) {
                        ratio4x3Button.setImageResource(R.drawable.c_press);

                        cropView.setAspectRatio(4, 3);
                        cropView.setFixedAspectRatio(true);
                        new Handler().postDelayed(() -> {
                            cropView.setAspectRatio(4, 3);
                            cropView.setFixedAspectRatio(true);
                        }, 10);
                    } else if (view == ratio9x16Button) {
                        ratio9x16Button.setImageResource(R.drawable.d_press);

                        cropView.setAspectRatio(9, 16);
                        cropView.setFixedAspectRatio(true);
                        new Handler().postDelayed(() -> {
                            cropView.setAspectRatio(9, 16);
                            cropView.setFixedAspectRatio(true);
                        }, 10);
                    } else if (view == ratio16x9Button) {
                        ratio16x9Button.setImageResource(R.drawable.e_press);

                        cropView.setAspectRatio(16, 9);
                        cropView.setFixedAspectRatio(true);
                        new Handler().postDelayed(() -> {
                            cropView.setAspectRatio(16, 9);
                            cropView.setFixedAspectRatio(true);
                        }, 10);
                    }
                }
            }
        };
    }

    /**
     * Runs ZipDataTask on data.zip. On success, loadEditorData runs, the editor opens and this
     * activity finishes. On failure, a short toast is shown and the user stays on the crop screen.
     */
    private void loadDataThenEdit() {
        new ZipDataTask(activity, "data.zip", new ZipDataTask.Callback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    loadEditorData();
                    startActivity(new Intent(activity, EditorScreenActivity.class));
                    activity.finish();
                } else {
                    Toast.makeText(activity, "Data missing", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Global layout fires many times and this listener is never removed, so the flag lets only the
     * first layout load the image.
     */
    boolean firstLayout = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // setStatusBarColor exists only from API 21, so older devices keep their default bar
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        backButton = findViewById(R.id.ivBack);
        rotateButton = findViewById(R.id.ivRotate);
        doneButton = findViewById(R.id.ivDone);
        cropFrame = findViewById(R.id.flCrop);
        cropView = findViewById(R.id.ivCrop);

        freeRatioButton = findViewById(R.id.btnFree);
        ratio1x1Button = findViewById(R.id.btn1_1);
        ratio3x4Button = findViewById(R.id.btn3_4);
        ratio4x3Button = findViewById(R.id.btn4_3);
        ratio9x16Button = findViewById(R.id.btn9_16);
        ratio16x9Button = findViewById(R.id.btn16_9);

        backButton.setOnClickListener(createClickListener());
        rotateButton.setOnClickListener(createClickListener());
        doneButton.setOnClickListener(createClickListener());
        freeRatioButton.setOnClickListener(createClickListener());
        ratio1x1Button.setOnClickListener(createClickListener());
        ratio3x4Button.setOnClickListener(createClickListener());
        ratio4x3Button.setOnClickListener(createClickListener());
        ratio9x16Button.setOnClickListener(createClickListener());
        ratio16x9Button.setOnClickListener(createClickListener());

        // Waiting for layout means cropFrame has its laid-out width and height when
        // loadSourceImage fits the bitmap to it.
        cropFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (firstLayout) {
                    firstLayout = false;
                    loadSourceImage();
                }
            }
        });
    }

    private void loadSourceImage() {
        // Loads only when checkPermissions returns true. Otherwise loading waits for a grant
        // reported to onRequestPermissionsResult with code 51.
        if (checkPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 51)) {
            // With isFromHome set, whatever sourceBitmap already holds is used. Otherwise the
            // picture is decoded from the EXTRA_STREAM Uri, then passed through applyOrientation
            // when getOrientationInfo returns non-null.
            if (!getIntent().getBooleanExtra("isFromHome", false)) {
                Uri sourceUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                try {
                    sourceBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), sourceUri);
                    if (getOrientationInfo(sourceUri) != null)
                        sourceBitmap = applyOrientation(sourceBitmap, sourceUri);

                } catch (IOException e) {
                    // A failed decode drops any earlier picture, so fitting below shows the dialog.
                    e.printStackTrace();
                    sourceBitmap = null;
                }
            }
            try {
                // Any exception while fitting or displaying the bitmap shows a non-cancelable
                // dialog, and its Ok button finishes the activity.
                sourceBitmap = fitBitmap(sourceBitmap, cropFrame.getWidth(), cropFrame.getHeight());
                cropView.setImageBitmap(sourceBitmap);
            } catch (Exception e){
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage("Selected file not support.");
                alert.setCancelable(false);
                alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finish();
                    }
                });
                alert.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 51) {
            boolean explanation = false;
            boolean permissionGranted = false;

            String deniedPermission = "";
            // The loop leaves permissionGranted holding the grant state of the last entry, and
            // deniedPermission holding the last denied name. With one requested permission, both
            // refer to the same entry.
            for (int i = 0; i < grantResults.length; i++) {
                permissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;

                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    explanation = true;
                    deniedPermission = permissions[i];
                }
            }
            if (explanation) {
                // When the system says no rationale should be shown, as after a permanent denial,
                // the settings dialog appears. Otherwise a dialog offers RE-TRY, which requests
                // again, and Cancel, which finishes the activity.
                if (!shouldShowRequestPermissionRationale(deniedPermission))
                    showSettingsDialog(activity);
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setTitle("Permission Denied").setMessage("Without this permission the app is unable to crop photo")
                            .setPositiveButton("RE-TRY", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    checkPermissions(activity, permissions, requestCode);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                }
            }
            // A grant restarts loadSourceImage, which checks permissions again before loading.
            if (permissionGranted) {
                if (requestCode == 51) {
                    loadSourceImage();
                }
            }
        }
    }
}
