// Stand-in for the GPU, for tests under Robolectric, where GL never draws: shadows that run a
// GLSurfaceView's renderer on the main looper with a GL10 whose glReadPixels hands back the
// picture last uploaded with GLUtils.texImage2D, and effects that pass the picture through.
// Named in src/test/resources/robolectric.properties; src/main knows nothing of it.
package hoststandin;

import android.graphics.Bitmap;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.media.effect.EffectFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

public class GlStandIn {
    private static Bitmap lastUploaded;

    /** A GL10 that can only read back the last uploaded picture, as RGBA rows, bottom row first. */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> {
                // Only glReadPixels does anything: it ignores its x, y, format and type and scales
                // the last uploaded bitmap to the asked size, where the real call reads the
                // framebuffer.
                if (method.getName().equals("glReadPixels")) {
                    int width = (int) args[2];
                    int height = (int) args[3];
                    ByteBuffer buffer = (ByteBuffer) args[6];
                    int[] colors = new int[width * height];
                    Bitmap.createScaledBitmap(lastUploaded, width, height, true).getPixels(colors, 0, width, 0, 0, width, height);
                    for (int row = height - 1; row >= 0; row--) {
                        for (int column = 0; column < width; column++) {
                            int color = colors[row * width + column];
                            buffer.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24));
                        }
                    }
                    buffer.rewind();
                }
                return null;
            });

    @Implements(GLSurfaceView.class)
    public static class SurfaceView extends ShadowSurfaceView {
        @RealObject
        private GLSurfaceView view;
        private GLSurfaceView.Renderer renderer;
        private boolean created;

        @Implementation
        protected void setEGLContextClientVersion(int version) {
        }

        @Implementation
        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            this.renderer = renderer;
        }

        @Implementation
        protected void setRenderMode(int renderMode) {
        }

        @Implementation
        protected void onPause() {
        }

        @Implementation
        protected void onResume() {
        }

        @Implementation
        protected void queueEvent(Runnable event) {
            // Runs on the main looper, not on a separate GL thread as the real GLSurfaceView does.
            new Handler(Looper.getMainLooper()).post(event);
        }

        @Implementation
        protected void requestRender() {
            // Unlike the real view, this calls onSurfaceChanged on every request, not only when
            // the size changes.
            queueEvent(() -> {
                if (!created) {
                    created = true;
                    renderer.onSurfaceCreated(GL, null);
                }
                renderer.onSurfaceChanged(GL, view.getWidth(), view.getHeight());
                renderer.onDrawFrame(GL);
            });
        }
    }

    @Implements(GLUtils.class)
    public static class Utils {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            lastUploaded = bitmap;
        }
    }

    @Implements(EffectContext.class)
    public static class Context {
        @Implementation
        protected static EffectContext createWithCurrentGlContext() {
            return ReflectionHelpers.callConstructor(EffectContext.class);
        }
    }

    @Implements(EffectFactory.class)
    public static class Factory {
        @Implementation
        protected Effect createEffect(String effectName) {
            return new Effect() {
                @Override
                public String getName() {
                    return effectName;
                }

                @Override
                public void apply(int inputTexId, int width, int height, int outputTexId) {
                }

                @Override
                public void setParameter(String parameterKey, Object value) {
                }

                @Override
                public void release() {
                }
            };
        }
    }
}
