/*
 * Stacks a full-size ImageView holding the source picture under a FilterRenderer built from that
 * same ImageView, both filling this frame. Callers set the picture through getSource and reach the
 * renderer through the public field.
 */
package zalneria.mfsp.whtsdpmaker.imageeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Holds the source picture and the renderer that draws it with an effect.
 */
public class ImageEditorView extends FrameLayout {
    private final ImageView source;
    public final FilterRenderer renderer;

    public ImageEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        source = new ImageView(context);
        renderer = new FilterRenderer(context, source);
        addView(source, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(renderer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getSource() {
        return source;
    }
}
