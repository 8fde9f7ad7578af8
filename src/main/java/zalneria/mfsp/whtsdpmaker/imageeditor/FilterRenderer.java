/*
 * A GLSurfaceView that renders itself, and only on request. setFilter, called from the UI thread,
 * stores the bitmap, the effect type and a callback in volatile fields and asks for a frame.
 * onDrawFrame then, on the GL thread, uploads the bitmap into textures[0], lets the effect write
 * into textures[1] when the type names one, and draws that texture over the whole view. After
 * drawing it runs the callback once and clears it. onSurfaceCreated must run before any frame,
 * because it builds the program, the textures and the EffectContext.
 */
package zalneria.mfsp.whtsdpmaker.imageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.widget.ImageView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the source picture over the whole view with the current effect, which
 * android.media.effect applies on the GPU. A frame is drawn when an effect is asked for; then the
 * callback waiting for it runs on the GL thread, where the frame's pixels can be read through gl.
 */
public class FilterRenderer extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * Hands positions and texture coordinates through unchanged, with no transform.
     */
    private static final String VERTEX_SHADER = "attribute vec4 a_position;\n"
            + "attribute vec2 a_texcoord;\n"
            + "varying vec2 v_texcoord;\n"
            + "void main() {\n"
            + "  gl_Position = a_position;\n"
            + "  v_texcoord = a_texcoord;\n"
            + "}\n";
    /**
     * Copies the texture's colour as it is, since the effect has already been applied to the
     * texture.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D tex_sampler;\n"
            + "varying vec2 v_texcoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(tex_sampler, v_texcoord);\n"
            + "}\n";
    /** The whole view as a strip of two triangles, bottom left first. */
    private static final FloatBuffer POSITIONS = floatBuffer(-1, -1, 1, -1, -1, 1, 1, 1);
    /** The bitmap's first row is uploaded at t = 0, so t = 0 goes to the top of the view. */
    private static final FloatBuffer TEXTURE_COORDS = floatBuffer(0, 1, 1, 1, 0, 0, 1, 0);

    /** The GL of the frame drawn last. */
    public GL10 gl;
    private final ImageView source;
    /** The picture as uploaded, and the picture with the effect on it. */
    private final int[] textures = new int[2];
    private EffectContext effectContext;
    private int program;
    /**
     * These three are written on the UI thread and read on the GL thread, hence volatile.
     */
    private volatile Bitmap picture;
    private volatile FilterType filterType = FilterType.NONE;
    private volatile Runnable onDrawn;

    public FilterRenderer(Context context, ImageView source) {
        super(context);
        this.source = source;
        // A GLES 2.0 context, which the GLES20 shaders and EffectContext need.
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Frames are drawn only after requestRender or when the surface changes, not continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Takes the source's bitmap as it is now and asks for a frame of it with the effect.
     */
    void setFilter(FilterType filterType, Runnable onDrawn) {
        // The source must show a BitmapDrawable, or the cast throws. Only the latest onDrawn is
        // kept: a second call before the frame is drawn replaces the first.
        this.picture = ((BitmapDrawable) source.getDrawable()).getBitmap();
        this.filterType = filterType;
        this.onDrawn = onDrawn;
        requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glGenTextures(2, textures, 0);
        // EffectContext binds to the GL context current on this thread, which is why it is created
        // here on the GL thread.
        effectContext = EffectContext.createWithCurrentGlContext();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // drawTexture sets the viewport again on every frame as well.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        this.gl = gl;
        Bitmap bitmap = picture;
        if (bitmap == null) {
            // No picture yet: nothing is drawn and any waiting callback stays pending.
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // Uploaded again on every frame, so the frame always shows the bitmap as it is at that
        // moment.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Linear filters without mipmaps and clamping at the edges keep the texture usable at any
        // size under GLES 2.0, including sizes that are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        int shown = textures[0];
        FilterType type = filterType;
        // A type with no effectName draws the uploaded picture unchanged.
        if (type.effectName != null) {
            Effect effect = effectContext.getFactory().createEffect(type.effectName);
            type.setParameters(effect);
            // The effect writes the result at the bitmap's size into textures[1]. A new effect is
            // created for every frame, so each one is released straight after use.
            effect.apply(textures[0], bitmap.getWidth(), bitmap.getHeight(), textures[1]);
            effect.release();
            shown = textures[1];
        }
        drawTexture(shown);
        // Taken and cleared before it runs, so each request runs its callback once, even if more
        // frames follow.
        Runnable callback = onDrawn;
        onDrawn = null;
        if (callback != null) {
            callback.run();
        }
    }

    private void drawTexture(int texture) {
        // Framebuffer 0 is the view's surface, where the screen shows the frame and gl reads it.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The picture is stretched over the whole view, whatever the bitmap's ratio.
        GLES20.glViewport(0, 0, getWidth(), getHeight());
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "a_position");
        // Two floats per vertex, tightly packed.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, POSITIONS);
        GLES20.glEnableVertexAttribArray(position);
        int textureCoord = GLES20.glGetAttribLocation(program, "a_texcoord");
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 0, TEXTURE_COORDS);
        GLES20.glEnableVertexAttribArray(textureCoord);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex_sampler"), 0);
        // Four vertices as a triangle strip make the two triangles that cover the view.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int compileShader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floatBuffer(float... values) {
        // GL needs a direct buffer in native byte order, 4 bytes per float. The position goes back
        // to 0 so that GL reads from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
