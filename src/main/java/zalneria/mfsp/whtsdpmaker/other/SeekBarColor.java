/*
 * Draws a horizontal gradient through eight fixed colours with an outlined thumb, and turns a
 * touch's x into the colour at that place. onSizeChanged rebuilds the gradient for the new width
 * and reports the starting colour once, when a listener is set and the width is above zero. Each
 * touch then clamps x into the bar, reports and redraws. colorAt works the colour out itself,
 * matching the gradient's evenly spaced stops, rather than reading drawn pixels.
 */
package zalneria.mfsp.whtsdpmaker.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar that shows a range of colours; touching or sliding along it picks the colour under the
 * finger. The listener also hears the starting colour once, when the bar is first laid out.
 */
public class SeekBarColor extends View {

    public interface ColorChangeListener {
        void onColorChange(int colorBarPosition, int alpha, int color);
    }

    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE};

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorChangeListener listener;
    /**
     * Set by the first report so later size changes only rebuild the gradient; a listener set
     * after a sized layout gets no starting report.
     */
    private boolean reported;
    /** The picked place along the bar, in pixels from its left end. */
    private int colorBarPosition;

    public SeekBarColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnColorChangeListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        barPaint.setShader(new LinearGradient(0, 0, w, 0, COLORS, null, Shader.TileMode.CLAMP));
        if (!reported && listener != null && w > 0) {
            reported = true;
            report();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0) {
            return false;
        }
        // Clamps to 0..width-1, so a drag past either end keeps the end colour; x 350 on a 320
        // wide bar gives 319.
        colorBarPosition = Math.max(0, Math.min(getWidth() - 1, Math.round(event.getX())));
        report();
        invalidate();
        return true;
    }

    private void report() {
        if (listener != null) {
            listener.onColorChange(colorBarPosition, 255, colorAt(colorBarPosition));
        }
    }

    /**
     * The colour of the bar at x: the mix of the two colours either side of that place.
     */
    private int colorAt(int x) {
        // Maps x onto the seven gaps between the eight colours: on a 320 wide bar x 160 gives
        // 160/319*7 ≈ 3.51, about halfway from GREEN to CYAN.
        float place = (float) x / Math.max(1, getWidth() - 1) * (COLORS.length - 1);
        // Caps the index at 6 so the last pixel, place 7.0, mixes MAGENTA into WHITE with part 1
        // instead of reading past the array.
        int index = Math.min((int) place, COLORS.length - 2);
        float part = place - index;
        int from = COLORS[index];
        int to = COLORS[index + 1];
        return Color.rgb(mix(Color.red(from), Color.red(to), part), mix(Color.green(from), Color.green(to), part),
                mix(Color.blue(from), Color.blue(to), part));
    }

    private static int mix(int from, int to, float part) {
        return Math.round(from + (to - from) * part);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), barPaint);
        canvas.drawRect(colorBarPosition - 4, 0, colorBarPosition + 4, getHeight(), thumbPaint);
    }
}
