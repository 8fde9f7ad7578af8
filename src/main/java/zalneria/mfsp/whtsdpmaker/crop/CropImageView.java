/*
 * Fits a bitmap centred in the view and keeps a crop window over it, both in view pixels.
 * resetWindow recomputes both whenever the bitmap, the ratio settings or the view size change, so
 * any such change discards the user's window. A touch down chooses a corner, MOVE or NONE, and
 * later moves either shift the window within the picture or resize it through resizeCorner.
 * getCroppedImage maps the window back to bitmap pixels with the single scale factor of the fit.
 */
package zalneria.mfsp.whtsdpmaker.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted in the view with a crop window over it. A drag inside the window moves
 * it, a drag from a corner resizes it, always inside the picture; with a fixed aspect ratio the
 * window keeps that ratio.
 */
public class CropImageView extends View {
    private static final int NONE = -1;
    /**
     * NONE and MOVE lie outside 0 to 3, so dragMode can hold either a corner index or one of them.
     */
    private static final int MOVE = 4;

    private Bitmap bitmap;
    /** Where the bitmap is drawn, in view pixels. */
    private final RectF imageRect = new RectF();
    /** The crop window, in view pixels. */
    private final RectF window = new RectF();
    private boolean fixedAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    /** NONE, MOVE, or the dragged corner: 0 top left, 1 top right, 2 bottom right, 3 bottom left. */
    private int dragMode = NONE;
    private float lastX;
    private float lastY;
    private final float cornerRadius;
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 24 dp: the grab radius around each corner, and also the smallest side resizeCorner
        // accepts.
        cornerRadius = 24 * getResources().getDisplayMetrics().density;
        // Semi-transparent black laid over everything outside the window.
        shadePaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetWindow();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        // The ratio matters only when it is fixed, so a free window is left as it is.
        if (fixedAspectRatio) {
            resetWindow();
        }
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        resetWindow();
    }

    /**
     * The part of the bitmap under the crop window, in the bitmap's own pixels.
     */
    public Bitmap getCroppedImage() {
        // One factor serves both axes because the fit keeps the ratio. Example: a 1000 px wide
        // bitmap drawn 500 px wide gives 2, so a window edge 50 px right of the picture maps to
        // column 100.
        float scale = bitmap.getWidth() / imageRect.width();
        // The clamps keep the rectangle inside the bitmap and at least one pixel wide and high,
        // despite rounding. A bitmap and a laid-out view are needed first.
        int left = clamp(Math.round((window.left - imageRect.left) * scale), 0, bitmap.getWidth() - 1);
        int top = clamp(Math.round((window.top - imageRect.top) * scale), 0, bitmap.getHeight() - 1);
        int right = clamp(Math.round((window.right - imageRect.left) * scale), left + 1, bitmap.getWidth());
        int bottom = clamp(Math.round((window.bottom - imageRect.top) * scale), top + 1, bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetWindow();
    }

    /**
     * Fits the bitmap in the view and puts the window over the whole picture, or over the largest
     * centred part of it that has the fixed ratio.
     */
    private void resetWindow() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            imageRect.setEmpty();
            window.setEmpty();
        } else {
            // Example: a 1080x1080 view and a 2000x1000 bitmap give min(0.54, 1.08) = 0.54, so the
            // picture is drawn 1080x540 from y = 270 to 810.
            float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            float width = bitmap.getWidth() * scale;
            float height = bitmap.getHeight() * scale;
            imageRect.set((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2);
            window.set(imageRect);
            if (fixedAspectRatio) {
                float ratio = (float) aspectRatioX / aspectRatioY;
                // Example: ratio 1:1 on the 1080x540 picture gives width min(1080, 540) = 540 and
                // height 540, centred on the picture.
                width = Math.min(width, height * ratio);
                height = width / ratio;
                window.set(imageRect.centerX() - width / 2, imageRect.centerY() - height / 2,
                        imageRect.centerX() + width / 2, imageRect.centerY() + height / 2);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || imageRect.isEmpty()) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, null);
        // Four bands (above, below, then left and right between the window's top and bottom) cover
        // everything outside the window without overlapping.
        canvas.drawRect(0, 0, getWidth(), window.top, shadePaint);
        canvas.drawRect(0, window.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, window.top, window.left, window.bottom, shadePaint);
        canvas.drawRect(window.right, window.top, getWidth(), window.bottom, shadePaint);
        canvas.drawRect(window, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no picture laid out, touches are not consumed.
        if (imageRect.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The mode is chosen only on the touch down, and the moves that follow keep it
                // until the gesture ends.
                dragMode = findDragMode(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == MOVE) {
                    // The bounds are the room left on each side, so the window stops at the
                    // picture's edge. Example: 10 px left on the right and a finger step of +30
                    // gives dx = 10.
                    float dx = clamp(x - lastX, imageRect.left - window.left, imageRect.right - window.right);
                    float dy = clamp(y - lastY, imageRect.top - window.top, imageRect.bottom - window.bottom);
                    window.offset(dx, dy);
                } else if (dragMode != NONE) {
                    // The finger's point is first pulled into the picture, so a corner can never
                    // leave it.
                    resizeCorner(dragMode, clamp(x, imageRect.left, imageRect.right), clamp(y, imageRect.top, imageRect.bottom));
                }
                invalidate();
                break;
            default:
                // Up, cancel and every other action end the drag.
                dragMode = NONE;
                break;
        }
        // Stored after every event, so the first move measures from the touch down point.
        lastX = x;
        lastY = y;
        // A touch down outside the window and its corners returns false, so Android sends this
        // view no more events of that gesture.
        return dragMode != NONE;
    }

    private int findDragMode(float x, float y) {
        float[] cornersX = {window.left, window.right, window.right, window.left};
        float[] cornersY = {window.top, window.top, window.bottom, window.bottom};
        for (int corner = 0; corner < 4; corner++) {
            // Corners are tested before the interior, and in order 0 to 3, so the first corner
            // within reach wins.
            if (Math.hypot(x - cornersX[corner], y - cornersY[corner]) <= cornerRadius) {
                return corner;
            }
        }
        return window.contains(x, y) ? MOVE : NONE;
    }

    /**
     * Moves the given corner to (x, y), already inside the picture, while the opposite corner
     * stays. A fixed ratio is kept by giving up some of the longer side. A window smaller than a
     * corner handle, or turned inside out, is refused, so it can always be grabbed again.
     */
    private void resizeCorner(int corner, float x, float y) {
        // The anchor is the opposite corner. Example: for corner 0, the top left, it is the
        // window's right and bottom.
        float anchorX = corner == 0 || corner == 3 ? window.right : window.left;
        float anchorY = corner == 0 || corner == 1 ? window.bottom : window.top;
        // The sizes turn negative when the finger crosses the anchor, and the check below then
        // refuses them.
        float width = corner == 1 || corner == 2 ? x - anchorX : anchorX - x;
        float height = corner == 2 || corner == 3 ? y - anchorY : anchorY - y;
        if (fixedAspectRatio) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            // Example: ratio 2:1 with width 300 and height 100 gives width min(300, 200) = 200 and
            // height 100.
            width = Math.min(width, height * ratio);
            height = width / ratio;
        }
        if (width < cornerRadius || height < cornerRadius) {
            return;
        }
        // The window is rebuilt from the anchor, so the opposite corner stays exactly where it
        // was.
        float left = corner == 0 || corner == 3 ? anchorX - width : anchorX;
        float top = corner == 0 || corner == 1 ? anchorY - height : anchorY;
        window.set(left, top, left + width, top + height);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
