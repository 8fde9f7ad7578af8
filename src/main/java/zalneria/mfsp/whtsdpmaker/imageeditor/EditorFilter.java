/*
 * Built through its Builder and holding only an ImageEditorView, it passes each effect request to
 * that view's renderer, which draws the frame and runs the callback.
 */
package zalneria.mfsp.whtsdpmaker.imageeditor;

import android.content.Context;

/**
 * Puts an effect on the picture of an ImageEditorView and says when the frame with it is drawn.
 */
public class EditorFilter {
    private final ImageEditorView imageEditorView;

    private EditorFilter(Builder builder) {
        this.imageEditorView = builder.imageEditorView;
    }

    /**
     * Draws the source picture with the effect; onDrawn runs on the GL thread once that frame is
     * drawn, while its pixels can still be read.
     */
    public void apply(FilterType filterType, Runnable onDrawn) {
        imageEditorView.renderer.setFilter(filterType, onDrawn);
    }

    public static class Builder {
        private final ImageEditorView imageEditorView;

        public Builder(Context context, ImageEditorView imageEditorView) {
            // Only the view is kept; the context is not stored.
            this.imageEditorView = imageEditorView;
        }

        public EditorFilter build() {
            return new EditorFilter(this);
        }
    }
}
