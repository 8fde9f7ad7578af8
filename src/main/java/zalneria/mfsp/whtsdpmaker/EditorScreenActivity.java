/*
 * Drives a square photo editor screen: the cropped picture sits over a background that can be a
 * blurred copy of itself, a gradient image or a flat colour, and it can be flipped, rotated and
 * given one of fifteen GL filter effects before the framed result is saved as a PNG. On the first
 * layout pass, layoutEditor scales the picture, builds the blur base and starts a chain. The chain
 * renders each filter into an off-screen editor view, reads the pixels back into a thumbnail and
 * moves to the next, until the effect list can be shown. Selection state lives in view tags: the
 * flip buttons hold "0" or "1", and the two lists hold the selected position as a string, with
 * "-1" meaning none. Saving captures the frame on the UI thread, writes the file on a worker, then
 * opens a preview and finishes.
 */
package zalneria.mfsp.whtsdpmaker;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import zalneria.mfsp.whtsdpmaker.imageeditor.EditorFilter;
import zalneria.mfsp.whtsdpmaker.imageeditor.FilterRenderer;
import zalneria.mfsp.whtsdpmaker.imageeditor.FilterType;
import zalneria.mfsp.whtsdpmaker.imageeditor.ImageEditorView;
import zalneria.mfsp.whtsdpmaker.other.SeekBarColor;

import base.BaseActivity;
import common.ViewTouchListener;

/**
 * Fields hold the edit state shared by the click and seek bar listeners, the two adapters and the
 * thumbnail render chain.
 */
public class EditorScreenActivity extends BaseActivity {

    ImageView backButton;
    ImageView doneButton;
    ImageView topImage;
    ImageView backgroundImage;
    ImageView flipHorizontalButton;
    ImageView flipVerticalButton;
    FrameLayout editorFrame;
    ImageView blurButton;
    ImageView gradientButton;
    ImageView colorButton;
    ImageView rotateButton;
    ImageView effectButton;
    LinearLayout blurPanel;
    LinearLayout colorPanel;
    LinearLayout rotatePanel;
    LinearLayout effectPanel;
    SeekBar blurSeekBar;

    SeekBar rotateSeekBar;
    TextView blurText;

    TextView rotateText;
    RecyclerView gradientList;
    RecyclerView effectList;
    SeekBarColor colorSeekBar;
    ProgressBar effectProgress;
    ImageEditorView imageEditor;
    EditorFilter editorFilter;
    FilterRenderer filterRenderer;
    /**
     * Copy made by prepareBlurBitmap from the scaled picture. Every blur redraw starts from it,
     * and flips are applied to it too, so the blurred background stays aligned with the top image.
     */
    Bitmap baseBitmap;
    /**
     * The picture currently shown in topImage, already scaled to the frame. Flips and effect
     * choices replace it.
     */
    Bitmap sourceBitmap;
    int frameWidth;
    int frameHeight;
    ArrayList<String> gradientPaths;
    GradientAdapter gradientAdapter;
    /**
     * filterTypes and effectBitmaps are index-aligned: the thumbnail at index i is the rendering
     * of filter i, since captures are appended in the order effectIndex walks the list.
     */
    private ArrayList<FilterType> filterTypes;
    private ArrayList<Bitmap> effectBitmaps;
    private InterstitialAd interstitialAd;
    /**
     * Guards the one-time setup in layoutEditor, which otherwise runs on every global layout pass.
     */
    boolean needsLayout = true;
    /**
     * Starts true, so the first colour callback from colorSeekBar is dropped and does not replace
     * the initial blurred background.
     */
    boolean skipNextProgress = true;
    /**
     * True while the background shows the blurred picture. Flips only redraw the background then,
     * so a chosen gradient or colour survives flipping. Gradient and colour choices clear it, and
     * moving the blur bar sets it again.
     */
    boolean useBackgroundImage = true;
    /**
     * Next filter to render; reaching filterTypes.size() ends the thumbnail chain.
     */
    private int effectIndex = 0;
    String adTag = "Full_ads";


    /**
     * Fixes the filter order that the effect list and its thumbnails follow, then starts the
     * render chain from effectIndex, which is 0 on the first call.
     */
    private void setupEffects() {
        this.effectBitmaps = new ArrayList<>();
        this.filterTypes = new ArrayList<>();
        this.filterTypes.add(FilterType.NONE);
        this.filterTypes.add(FilterType.AUTO_FIX);
        this.filterTypes.add(FilterType.CONTRAST);
        this.filterTypes.add(FilterType.DOCUMENTARY);
        this.filterTypes.add(FilterType.FILL_LIGHT);
        this.filterTypes.add(FilterType.FISH_EYE);
        this.filterTypes.add(FilterType.GRAY_SCALE);
        this.filterTypes.add(FilterType.LOMISH);
        this.filterTypes.add(FilterType.SATURATE);
        this.filterTypes.add(FilterType.SEPIA);
        this.filterTypes.add(FilterType.SHARPEN);
        this.filterTypes.add(FilterType.TEMPERATURE);
        this.filterTypes.add(FilterType.VIGNETTE);
        this.filterTypes.add(FilterType.CROSS_PROCESS);
        this.filterTypes.add(FilterType.BLACK_WHITE);
        // The list stays hidden behind a spinner until every thumbnail has been rendered.
        this.effectList.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
        this.effectList.setVisibility(View.GONE);
        this.effectProgress.setVisibility(View.VISIBLE);
        advanceEffects();
    }

    /**
     * Shows one rendered thumbnail per filter and highlights the item whose position equals
     * effectList's tag.
     */
    private class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> {
        private class EffectViewHolder extends RecyclerView.ViewHolder {

            FrameLayout frameLayout;
            ImageView thumbnail;
            CardView cardView;

            ImageView clickTarget;

            public EffectViewHolder(View itemView) {
                super(itemView);
                this.frameLayout = itemView.findViewById(R.id.fl1);
                this.thumbnail = itemView.findViewById(R.id.iv1);
                this.clickTarget = itemView.findViewById(R.id.iv2);
                this.cardView = itemView.findViewById(R.id.card1);
            }
        }

        @Override
        public EffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EffectViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_effect, null));
        }

        @Override
        public void onBindViewHolder(EffectViewHolder holder, final int position) {
            holder.thumbnail.setImageBitmap(EditorScreenActivity.this.effectBitmaps.get(position));
            // Picks the highlight colour by comparing the tag string with the position; for
            // example, tag "3" marks the fourth item and "-1" marks none.
            holder.cardView.setCardBackgroundColor(EditorScreenActivity.this.getResources().getColor(EditorScreenActivity.this.effectList.getTag().toString().equals("" + position) ? R.color.select : R.color.bottom_2));
            holder.clickTarget.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EffectAdapter.this.applyEffect(position, v);
                }
            });
        }

        /**
         * Ignores taps on the already selected item. Otherwise the thumbnail, rendered from the
         * picture as it was at first layout, is flipped to match the current button tags so
         * earlier flips carry over to the effect. The whole list is then rebound to move the
         * highlight.
         */
        private void applyEffect(int position, View view) {
            if (!EditorScreenActivity.this.effectList.getTag().toString().equals("" + position)) {
                EditorScreenActivity.this.effectList.setTag("" + position);
                EditorScreenActivity.this.sourceBitmap = EditorScreenActivity.this.flipBitmap(EditorScreenActivity.this.effectBitmaps.get(position), EditorScreenActivity.this.flipHorizontalButton.getTag().toString().equals("1"), EditorScreenActivity.this.flipVerticalButton.getTag().toString().equals("1"));
                EditorScreenActivity.this.topImage.setImageBitmap(EditorScreenActivity.this.sourceBitmap);
                EffectAdapter.this.notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return EditorScreenActivity.this.effectBitmaps.size();
        }
    }

    /**
     * Runs once the chain has a thumbnail for every filter. The adapter is attached only now, so
     * getItemCount never sees a partial list, and the GL editor view is hidden.
     */
    private void showEffectList() {
        this.effectProgress.setVisibility(View.GONE);
        this.effectList.setVisibility(View.VISIBLE);
        this.effectList.setAdapter(new EffectAdapter());
        this.imageEditor.setVisibility(View.GONE);
    }

    /**
     * Called back by editorFilter after a filter has been drawn. It reads the renderer's current
     * frame with glReadPixels, so it must run where that GL context is current. The buffer takes
     * width times height times 4 bytes; for example, 500x500 needs 1,000,000 bytes.
     */
    private void captureEffect() {
        this.filterRenderer = this.imageEditor.renderer;
        int numPixels = this.filterRenderer.getWidth() * this.filterRenderer.getHeight();
        ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(numPixels * 4);
        pixelBuffer.order(ByteOrder.nativeOrder());
        // Each pixel arrives as four bytes R, G, B, A, bottom row first.
        this.filterRenderer.gl.glReadPixels(0, 0, this.filterRenderer.getWidth(), this.filterRenderer.getHeight(), GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
        int[] colours = new int[numPixels];
        // Reading the buffer as ints in native order packs each pixel's four bytes into one int;
        // on a little-endian device the bytes R, G, B, A become the int 0xAABBGGRR.
        pixelBuffer.asIntBuffer().get(colours);
        // Swap the red and blue channels, keeping alpha and green
        for (int i = 0; i < numPixels; i++) {
            int pixel = colours[i];
            // Example: opaque red reads as 0xFF0000FF. The low byte FF moves to bits 16-23, alpha
            // and green stay, and the old bits 16-23 (here 00) drop to the low byte, giving
            // 0xFFFF0000, the ARGB form Bitmap expects.
            colours[i] = ((pixel & 0xff) << 16) | ((0xff00ff00 & pixel) | ((0xff0000 & pixel) >> 16));
        }
        Bitmap bitmap = Bitmap.createBitmap(this.filterRenderer.getWidth(), this.filterRenderer.getHeight(), Bitmap.Config.ARGB_8888);
        // Negative stride flips the rows, as GL reads them bottom-up
        bitmap.setPixels(colours, numPixels - this.filterRenderer.getWidth(), -this.filterRenderer.getWidth(), 0, 0, this.filterRenderer.getWidth(), this.filterRenderer.getHeight());
        this.effectBitmaps.add(bitmap);
        // Appending before advancing keeps effectBitmaps index-aligned with filterTypes.
        advanceEffects();
    }

    /**
     * Post-increments effectIndex, so the callback's advanceEffects sees how many filters have
     * been requested; with 15 filters, the 15th call leaves it at 15 and ends the chain.
     */
    private void applyNextEffect() {
        this.editorFilter.apply(this.filterTypes.get(this.effectIndex++), () -> EditorScreenActivity.this.captureEffect());
    }

    /**
     * Hops back to the UI thread before applying the next filter, since advanceEffects calls this
     * from a fresh thread.
     */
    private void postApplyNextEffect() {
        runOnUiThread(new Runnable() {
            public void run() {
                EditorScreenActivity.this.applyNextEffect();
            }
        });
    }

    /**
     * Runs the platform back action, which closes the activity, bypassing this class's override
     * that would show the dialog again.
     */
    private void onExitConfirmed(DialogInterface dialog, int id) {
        super.onBackPressed();
    }

    /**
     * Replaces the background with a flat colour: it clears the image, paints the view's
     * background colour, unmarks any gradient with "-1" and stops blur redraws on flips. The
     * colour bar position and alpha are not used.
     */
    private void onColorSelected(int colorBarPosition, int alpha, int color) {
        if (EditorScreenActivity.this.skipNextProgress) {
            EditorScreenActivity.this.skipNextProgress = false;
            return;
        }
        EditorScreenActivity.this.gradientList.setTag("-1");
        EditorScreenActivity.this.useBackgroundImage = false;
        EditorScreenActivity.this.backgroundImage.setImageBitmap(null);
        EditorScreenActivity.this.backgroundImage.setBackgroundColor(color);
    }

    /**
     * Called on every global layout of editorFrame. It squares the frame by setting its larger
     * side to the smaller one, so a 1080x1500 frame gets height 1080, then records the current
     * size. The first pass also scales and shows the picture, builds the blur base and background,
     * sizes the GL editor view to the picture and starts the effect chain.
     */
    private void layoutEditor() {
        if (EditorScreenActivity.this.editorFrame.getWidth() < EditorScreenActivity.this.editorFrame.getHeight()) {
            EditorScreenActivity.this.editorFrame.getLayoutParams().height = EditorScreenActivity.this.editorFrame.getWidth();
        } else {
            EditorScreenActivity.this.editorFrame.getLayoutParams().width = EditorScreenActivity.this.editorFrame.getHeight();
        }
        EditorScreenActivity.this.frameWidth = EditorScreenActivity.this.editorFrame.getWidth();
        EditorScreenActivity.this.frameHeight = EditorScreenActivity.this.editorFrame.getHeight();
        if (EditorScreenActivity.this.needsLayout) {
            EditorScreenActivity.this.needsLayout = false;
            // CropImageActivity.sourceBitmap must already hold the cropped picture when this
            // screen first lays out.
            EditorScreenActivity.this.sourceBitmap = EditorScreenActivity.this.scaleBitmap(CropImageActivity.sourceBitmap, EditorScreenActivity.this.frameWidth, EditorScreenActivity.this.frameHeight);
            EditorScreenActivity.this.topImage.setImageBitmap(EditorScreenActivity.this.sourceBitmap);
            EditorScreenActivity.this.baseBitmap = EditorScreenActivity.this.prepareBlurBitmap(EditorScreenActivity.this.sourceBitmap);
            // The background starts blurred at the blur bar's current progress.
            EditorScreenActivity.this.backgroundImage.setImageBitmap(EditorScreenActivity.this.blurBitmap(EditorScreenActivity.this.baseBitmap, EditorScreenActivity.this.blurSeekBar.getProgress()));
            EditorScreenActivity.this.backgroundImage.invalidate();
            EditorScreenActivity.this.imageEditor.getLayoutParams().width = EditorScreenActivity.this.sourceBitmap.getWidth();
            EditorScreenActivity.this.imageEditor.getLayoutParams().height = EditorScreenActivity.this.sourceBitmap.getHeight();
            EditorScreenActivity.this.imageEditor.getSource().setImageBitmap(EditorScreenActivity.this.sourceBitmap);
            // This must come before setupEffects, because the chain it starts calls
            // editorFilter.apply.
            EditorScreenActivity.this.editorFilter = new EditorFilter.Builder(EditorScreenActivity.this.context, EditorScreenActivity.this.imageEditor).build();
            EditorScreenActivity.this.setupEffects();
        }
    }

    /**
     * Plain lexicographic order, char by char, so "g10.png" sorts before "g2.png".
     */
    private static int compareStrings(String first, String second) {
        return first.compareTo(second);
    }

    /**
     * Single dispatcher for every toolbar button. Each panel button first closes whichever other
     * panel is open through onBackPressed, then opens its own or, if it is already open, closes
     * it, swapping the icon between its pressed and normal drawables.
     */
    private void onToolClick(View v) {
        String newTag;
        if (v != EditorScreenActivity.this.backButton) {
            if (v == EditorScreenActivity.this.flipHorizontalButton) {
                // The tag toggles between "0" and "1", and the icon is mirrored to show the state;
                // applyEffect reads the same tag.
                if (EditorScreenActivity.this.flipHorizontalButton.getTag().toString().equals("0")) {
                    newTag = "1";
                } else {
                    newTag = "0";
                }
                EditorScreenActivity.this.flipHorizontalButton.setTag(newTag);
                EditorScreenActivity.this.flipHorizontalButton.setScaleX(EditorScreenActivity.this.flipHorizontalButton.getTag().toString().equals("0") ? 1.0f : -1.0f);
                // Both the shown picture and the blur base are flipped, so the two stay aligned.
                EditorScreenActivity.this.sourceBitmap = EditorScreenActivity.this.flipBitmap(EditorScreenActivity.this.sourceBitmap, true, false);
                EditorScreenActivity.this.topImage.setImageBitmap(EditorScreenActivity.this.sourceBitmap);
                EditorScreenActivity.this.baseBitmap = EditorScreenActivity.this.flipBitmap(EditorScreenActivity.this.baseBitmap, true, false);
                if (EditorScreenActivity.this.useBackgroundImage) {
                    EditorScreenActivity.this.backgroundImage.setImageBitmap(EditorScreenActivity.this.blurBitmap(EditorScreenActivity.this.baseBitmap, EditorScreenActivity.this.blurSeekBar.getProgress()));
                }
            } else if (v == EditorScreenActivity.this.flipVerticalButton) {
                if (EditorScreenActivity.this.flipVerticalButton.getTag().toString().equals("0")) {
                    newTag = "1";
                } else {
                    newTag = "0";
                }
                EditorScreenActivity.this.flipVerticalButton.setTag(newTag);
                EditorScreenActivity.this.flipVerticalButton.setScaleY(EditorScreenActivity.this.flipVerticalButton.getTag().toString().equals("0") ? 1.0f : -1.0f);
                // Same steps as the horizontal case, along the other axis.
                EditorScreenActivity.this.sourceBitmap = EditorScreenActivity.this.flipBitmap(EditorScreenActivity.this.sourceBitmap, false, true);
                EditorScreenActivity.this.topImage.setImageBitmap(EditorScreenActivity.this.sourceBitmap);
                EditorScreenActivity.this.baseBitmap = EditorScreenActivity.this.flipBitmap(EditorScreenActivity.this.baseBitmap, false, true);
                if (EditorScreenActivity.this.useBackgroundImage) {
                    EditorScreenActivity.this.backgroundImage.setImageBitmap(EditorScreenActivity.this.blurBitmap(EditorScreenActivity.this.baseBitmap, EditorScreenActivity.this.blurSeekBar.getProgress()));
                }
            } else if (v == EditorScreenActivity.this.doneButton) {
                // With no panel open it saves directly, because
                // onBackPressed would otherwise show the exit dialog.
                if (!(EditorScreenActivity.this.blurPanel.getVisibility() == View.VISIBLE || EditorScreenActivity.this.gradientList.getVisibility() == View.VISIBLE || EditorScreenActivity.this.colorPanel.getVisibility() == View.VISIBLE || EditorScreenActivity.this.rotatePanel.getVisibility() == View.VISIBLE)) {
                    if (EditorScreenActivity.this.effectPanel.getVisibility() != View.VISIBLE) {
                        saveImage();
                        return;
                    }
                }
                // A panel is open here, so this call only hides it before saving.
                onBackPressed();
                saveImage();
            } else if (v == EditorScreenActivity.this.blurButton) {
                // onBackPressed hides only the first visible panel it finds, which is enough while
                // panels open one at a time.
                if (EditorScreenActivity.this.gradientList.getVisibility() == View.VISIBLE || EditorScreenActivity.this.colorPanel.getVisibility() == View.VISIBLE || EditorScreenActivity.this.rotatePanel.getVisibility() == View.VISIBLE || EditorScreenActivity.this.effectPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (EditorScreenActivity.this.blurPanel.getVisibility() != View.VISIBLE) {
                    EditorScreenActivity.this.blurButton.setImageResource(R.drawable.blur_press);
                    EditorScreenActivity.this.blurPanel.setVisibility(View.VISIBLE);
                } else {
                    onBackPressed();
                }
            } else if (v == EditorScreenActivity.this.gradientButton) {
                if (EditorScreenActivity.this.blurPanel.getVisibility() == View.VISIBLE || EditorScreenActivity.this.colorPanel.getVisibility() == View.VISIBLE || EditorScreenActivity.this.rotatePanel.getVisibility() == View.VISIBLE || EditorScreenActivity.this.effectPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (EditorScreenActivity.this.gradientList.getVisibility() != View.VISIBLE) {
                    EditorScreenActivity.this.gradientButton.setImageResource(R.drawable.gradient_press);
                    EditorScreenActivity.this.gradientList.setVisibility(View.VISIBLE);
                    // Rebinding refreshes the highlight, since the colour bar or a seek bar may
                    // have reset the tag to "-1" while the list was hidden.
                    EditorScreenActivity.this.gradientAdapter.notifyDataSetChanged();
                } else {
                    onBackPressed();
                }
            } else if (v == EditorScreenActivity.this.colorButton) {
                if (EditorScreenActivity.this.blurPanel.getVisibility() == View.VISIBLE || EditorScreenActivity.this.gradientList.getVisibility() == View.VISIBLE || EditorScreenActivity.this.rotatePanel.getVisibility() == View.VISIBLE || EditorScreenActivity.this.effectPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (EditorScreenActivity.this.colorPanel.getVisibility() != View.VISIBLE) {
                    EditorScreenActivity.this.colorButton.setImageResource(R.drawable.color_press);
                    EditorScreenActivity.this.colorPanel.setVisibility(View.VISIBLE);
                } else {
                    onBackPressed();
                }
            } else if (v == EditorScreenActivity.this.rotateButton) {
                if (EditorScreenActivity.this.blurPanel.getVisibility() == View.VISIBLE || EditorScreenActivity.this.gradientList.getVisibility() == View.VISIBLE || EditorScreenActivity.this.colorPanel.getVisibility() == View.VISIBLE || EditorScreenActivity.this.effectPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (EditorScreenActivity.this.rotatePanel.getVisibility() != View.VISIBLE) {
                    EditorScreenActivity.this.rotateButton.setImageResource(R.drawable.rotate_press);
                    EditorScreenActivity.this.rotatePanel.setVisibility(View.VISIBLE);
                } else {
                    onBackPressed();
                }
            } else if (v == EditorScreenActivity.this.effectButton) {
                if (EditorScreenActivity.this.blurPanel.getVisibility() == View.VISIBLE || EditorScreenActivity.this.gradientList.getVisibility() == View.VISIBLE || EditorScreenActivity.this.colorPanel.getVisibility() == View.VISIBLE || EditorScreenActivity.this.rotatePanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (EditorScreenActivity.this.effectPanel.getVisibility() != View.VISIBLE) {
                    EditorScreenActivity.this.effectButton.setImageResource(R.drawable.effect_press);
                    EditorScreenActivity.this.effectPanel.setVisibility(View.VISIBLE);
                } else {
                    onBackPressed();
                }
            }
        } else {
            // The back arrow acts like the system back key: it closes a panel, or asks before
            // leaving.
            onBackPressed();
        }
    }

    /**
     * Starts loading one interstitial whose unit id comes from a string resource. The result lands
     * in interstitialAd asynchronously, or null on failure, and showInterstitialAd checks it.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.full_id_adm), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i(adTag, loadAdError.getMessage());
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd loadedAd) {
                        interstitialAd = loadedAd;
                        Log.i(adTag, "onAdLoaded");
                    }
                });
    }

    /**
     * Adapts the colour bar's callback to onColorSelected.
     */
    private SeekBarColor.ColorChangeListener createColorListener() {
        return (colorBarPosition, alpha, color) -> onColorSelected(colorBarPosition, alpha, color);
    }

    /**
     * One listener serves both bars and tells them apart by identity. Blur progress goes straight
     * to blurBitmap and is shown as a percentage. Rotate progress is used as degrees on topImage,
     * so 90 turns it a quarter turn clockwise.
     */
    private SeekBar.OnSeekBarChangeListener createSeekBarListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == blurSeekBar) {
                    // Moving the blur bar brings the blurred background back, even after a
                    // gradient or colour was chosen.
                    useBackgroundImage = true;
                    backgroundImage.setImageBitmap(blurBitmap(baseBitmap, blurSeekBar.getProgress()));
                    backgroundImage.invalidate();
                    blurText.setText(progress + "%");
                } else if (seekBar == rotateSeekBar) {
                    rotateText.setText("" + progress);
                    topImage.setRotation(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing either bar clears the gradient selection tag without rebinding the
                // list.
                gradientList.setTag("-1");
            }
        };
    }

    /**
     * Each button gets its own listener instance, but every one of them forwards to onToolClick.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                onToolClick(v);
            }
        };
    }


    /**
     * Shows the ad only if loading has finished; otherwise the save flow goes on without it.
     */
    private void showInterstitialAd() {
        if (this.interstitialAd != null) {
            this.interstitialAd.show(this);
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }

    /**
     * Saves the visible frame. The bitmap is captured in onPreExecute on the UI thread, where
     * views are read, while compression and file writing run in doInBackground. The returned file,
     * or null, decides between opening the preview and showing a toast.
     */
    private void saveImage() {
        new AsyncTask<Void, Void, File>() {
            ProgressDialog progressDialog;
            Bitmap frameBitmap;

            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Please wait");
                // Not cancelable, so the user cannot interact while the file is written.
                progressDialog.setCancelable(false);
                progressDialog.show();
                frameBitmap = EditorScreenActivity.this.captureView(editorFrame);
            }

            protected File doInBackground(Void... voids) {
                File pictureFileDir = new File(HomeActivity.savePath);
                if (!pictureFileDir.exists()) {
                    // mkdir creates only the last folder, so the parent of HomeActivity.savePath
                    // must already exist.
                    pictureFileDir.mkdir();
                }
                // Names follow IMG-yyyyMMdd_HHmmss.png, so they have one-second resolution; a
                // second save in the same second targets the same file, which FileOutputStream
                // overwrites.
                String photoFile = "IMG-" + createFileTimestamp() + ".png";
                File file = new File(pictureFileDir, photoFile);
                try {
                    file.createNewFile();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        // PNG is lossless, so the quality value 100 has no effect.
                        frameBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                    }
                    // Registers the file with the media scanner so gallery apps can see it.
                    MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/*"}, null);
                    return file;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                progressDialog.dismiss();
                if (file != null) {
                    // The preview receives the saved path and the isEditor flag. This screen then
                    // finishes, so going back from the preview does not return here.
                    Intent intent = new Intent(context, ImagePreviewActivity.class);
                    intent.putExtra("path", file.getPath());
                    intent.putExtra("isEditor", true);
                    startActivity(intent);
                    showInterstitialAd();
                    finish();
                } else {
                    Toast.makeText(context, "Try again", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        ImageView buttonToChange;
        View panelToHide;
        if (EditorScreenActivity.this.blurPanel.getVisibility() == View.VISIBLE) {
            buttonToChange = blurButton;
            buttonToChange.setImageResource(R.drawable.blur_normal);
            panelToHide = blurPanel;

        } else if (EditorScreenActivity.this.gradientList.getVisibility() == View.VISIBLE) {
            buttonToChange = gradientButton;
            buttonToChange.setImageResource(R.drawable.gradient_normal);
            panelToHide = EditorScreenActivity.this.gradientList;
        } else if (EditorScreenActivity.this.colorPanel.getVisibility() == View.VISIBLE) {
            buttonToChange = EditorScreenActivity.this.colorButton;
            buttonToChange.setImageResource(R.drawable.color_normal);
            panelToHide = EditorScreenActivity.this.colorPanel;
        } else if (EditorScreenActivity.this.rotatePanel.getVisibility() == View.VISIBLE) {
            buttonToChange = EditorScreenActivity.this.rotateButton;
            buttonToChange.setImageResource(R.drawable.rotate_normal);
            panelToHide = EditorScreenActivity.this.rotatePanel;
        } else if (EditorScreenActivity.this.effectPanel.getVisibility() == View.VISIBLE) {
            buttonToChange = EditorScreenActivity.this.effectButton;
            buttonToChange.setImageResource(R.drawable.effect_normal);
            panelToHide = EditorScreenActivity.this.effectPanel;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage("Are you sure you want to exit without save?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onExitConfirmed(dialog, which);
                }
            });
            builder.setNegativeButton("No", null);
            builder.show();
            return;
        }
        panelToHide.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor_screen);
        loadInterstitialAd();

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // setStatusBarColor exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        this.backButton = findViewById(R.id.ivBack);
        this.doneButton = findViewById(R.id.ivDone);
        this.flipHorizontalButton = findViewById(R.id.ivFlipHorizontal);
        this.flipVerticalButton = findViewById(R.id.ivFlipVertical);
        this.editorFrame = findViewById(R.id.flEditor);
        this.backgroundImage = findViewById(R.id.ivBg);
        this.topImage = findViewById(R.id.ivTop);
        this.blurButton = findViewById(R.id.btnBlur);
        this.gradientButton = findViewById(R.id.btnGradient);
        this.colorButton = findViewById(R.id.btnColor);
        this.rotateButton = findViewById(R.id.btnRotate);
        this.effectButton = findViewById(R.id.btnEffect);
        this.blurPanel = findViewById(R.id.llBlur);
        this.blurSeekBar = findViewById(R.id.sbBlur);
        this.blurText = findViewById(R.id.txtBlur);
        this.gradientList = findViewById(R.id.rcGradient);
        this.colorPanel = findViewById(R.id.llColor);
        this.colorSeekBar = findViewById(R.id.cSbColor);
        this.rotatePanel = findViewById(R.id.llRotate);
        this.rotateSeekBar = findViewById(R.id.sbRotate);
        this.rotateText = findViewById(R.id.txtRotate);
        this.imageEditor = findViewById(R.id.imageEditor);
        this.effectPanel = findViewById(R.id.llEffect);
        this.effectList = findViewById(R.id.rcEffect);
        this.effectProgress = findViewById(R.id.progressEffect);
        this.backButton.setOnClickListener(createClickListener());
        this.flipHorizontalButton.setOnClickListener(createClickListener());
        this.flipVerticalButton.setOnClickListener(createClickListener());
        this.doneButton.setOnClickListener(createClickListener());
        this.blurButton.setOnClickListener(createClickListener());
        this.gradientButton.setOnClickListener(createClickListener());
        this.colorButton.setOnClickListener(createClickListener());
        this.rotateButton.setOnClickListener(createClickListener());
        this.effectButton.setOnClickListener(createClickListener());
        this.blurSeekBar.setOnSeekBarChangeListener(createSeekBarListener());
        this.colorSeekBar.setOnColorChangeListener(createColorListener());
        this.rotateSeekBar.setOnSeekBarChangeListener(createSeekBarListener());
        this.topImage.setOnTouchListener(new ViewTouchListener());
        // The listener is never removed, so layoutEditor runs after each layout pass; needsLayout
        // keeps its setup to the first pass.
        this.editorFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                layoutEditor();
            }
        });
        this.gradientPaths = new ArrayList<>();
        // Lists every file in the gradient folder under dataDir; the sorted absolute paths fix the
        // order of the gradient list.
        for (File gradientFile : new File(dataDir, "gradient").listFiles()) {
            this.gradientPaths.add(gradientFile.getAbsolutePath());
        }
        Collections.sort(this.gradientPaths, new Comparator<String>() {
            public int compare(String o1, String o2) {
                return EditorScreenActivity.compareStrings(o1, o2);
            }
        });
        this.gradientList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        this.gradientAdapter = new GradientAdapter();
        this.gradientList.setAdapter(this.gradientAdapter);

    }

    /**
     * Lists gradient images by path, with Glide loading each thumbnail, and highlights the item
     * whose position equals gradientList's tag.
     */
    private class GradientAdapter extends RecyclerView.Adapter<GradientAdapter.GradientViewHolder> {
        private class GradientViewHolder extends RecyclerView.ViewHolder {

            FrameLayout frameLayout;
            ImageView thumbnail;
            CardView cardView;

            ImageView clickTarget;

            public GradientViewHolder(View itemView) {
                super(itemView);
                this.frameLayout = itemView.findViewById(R.id.fl1);
                this.thumbnail = itemView.findViewById(R.id.iv1);
                this.clickTarget = itemView.findViewById(R.id.iv2);
                this.cardView = itemView.findViewById(R.id.card1);
            }
        }

        @Override
        public GradientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GradientViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gradient, null));
        }

        @Override
        public void onBindViewHolder(GradientViewHolder holder, final int position) {
            Glide.with(EditorScreenActivity.this.context).load(EditorScreenActivity.this.gradientPaths.get(position)).into(holder.thumbnail);
            holder.cardView.setCardBackgroundColor(EditorScreenActivity.this.getResources().getColor(EditorScreenActivity.this.gradientList.getTag().toString().equals("" + position) ? R.color.select : R.color.bottom_2));
            holder.clickTarget.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    GradientAdapter.this.selectGradient(position, v);
                }
            });
        }

        /**
         * Loads the chosen gradient into the background through Glide and clears
         * useBackgroundImage, so flips do not overwrite it with the blur. Taps on the already
         * marked item do nothing.
         */
        private void selectGradient(int position, View view) {
            if (!EditorScreenActivity.this.gradientList.getTag().toString().equals("" + position)) {
                EditorScreenActivity.this.useBackgroundImage = false;
                Glide.with(EditorScreenActivity.this.context).load(EditorScreenActivity.this.gradientPaths.get(position)).into(EditorScreenActivity.this.backgroundImage);
                EditorScreenActivity.this.gradientList.setTag("" + position);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return EditorScreenActivity.this.gradientPaths.size();
        }
    }

    /**
     * Formats the current time as yyyyMMdd_HHmmss in the default locale, for use in file names.
     */
    public String createFileTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    }

    /**
     * Decides the chain's next step. Once effectIndex equals the filter count, it shows the list
     * on the UI thread. Otherwise it starts a short-lived thread whose only job is to post the
     * next apply back to the UI thread, so the current callback returns before the next filter is
     * applied.
     */
    public void advanceEffects() {
        if (this.effectIndex == this.filterTypes.size()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    EditorScreenActivity.this.showEffectList();

                }
            });
        } else {
            new Thread(new Runnable() {
                public void run() {
                    EditorScreenActivity.this.postApplyNextEffect();
                }
            }).start();
        }
    }
}
