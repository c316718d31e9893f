/*
 * Shows the newest queued frame of each endpoint with OpenGL ES 2.0 in render-when-dirty mode.
 * queueFrame, clearView and setScreenSize only change state under the pendingFrames lock and call
 * requestRender, and the render thread then redraws. Each draw clears to black, uploads the three
 * planes of each pending frame into three luminance textures and draws a full-viewport quad, LOCAL
 * before REMOTE, so REMOTE ends on top. Frames stay in the map after drawing, so every redraw
 * shows the last frame again until clearView.
 */
package com.lorvalio.ysmplayer.player;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.EnumMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws I420 frames with OpenGL ES 2.0: one luminance texture per plane, converted to RGB in the
 * fragment shader. Frames are queued from any thread; the newest of each endpoint is drawn.
 */
public class VideoStreamsView extends GLSurfaceView implements GLSurfaceView.Renderer {

    public enum Endpoint { LOCAL, REMOTE }

    /**
     * Passes the quad position and texture coordinate through unchanged.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 in_pos;\nattribute vec2 in_tc;\nvarying vec2 interp_tc;\n"
            + "void main() {\n  gl_Position = in_pos;\n  interp_tc = in_tc;\n}\n";
    /**
     * Each plane is sampled as a luminance texture. y is rescaled from video range by removing the
     * 0.0625 (16/256) offset and scaling, u and v are centred on zero, and the three are combined
     * into RGB.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\nvarying vec2 interp_tc;\n"
            + "uniform sampler2D y_tex;\nuniform sampler2D u_tex;\nuniform sampler2D v_tex;\n"
            + "void main() {\n  float y = 1.1643 * (texture2D(y_tex, interp_tc).r - 0.0625);\n"
            + "  float u = texture2D(u_tex, interp_tc).r - 0.5;\n  float v = texture2D(v_tex, interp_tc).r - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n}\n";
    // x, y, s, t of a full-viewport quad
    private static final float[] QUAD = { -1, 1, 0, 0, -1, -1, 0, 1, 1, 1, 1, 0, 1, -1, 1, 1 };

    /**
     * Lock for all shared state here, the fps counters included. Each endpoint holds only its
     * latest frame, so a newer queueFrame replaces an undrawn one.
     */
    private final EnumMap<Endpoint, VideoRenderer.I420Frame> pendingFrames =
            new EnumMap<Endpoint, VideoRenderer.I420Frame>(Endpoint.class);
    private final EnumMap<Endpoint, Point> frameSizes = new EnumMap<Endpoint, Point>(Endpoint.class);
    private final Point screenSize = new Point();
    /**
     * Texture names for the Y, U and V planes, bound to units 0, 1 and 2.
     */
    private final int[] textures = new int[3];
    private FloatBuffer quad;
    private int program = 0;

    // Frames of the current and of the last full second
    private int framesThisSecond = 0;
    private int lastFps = 0;
    /**
     * Start of the current counting second in ms; it is 0 until the first frame, so that frame
     * opens a new second.
     */
    private long secondStart = 0;

    public VideoStreamsView(Context context, Point screenSize) {
        super(context);
        this.screenSize.set(screenSize.x, screenSize.y);
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Draws only after requestRender, not continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    // Runs on the render thread (queueEvent)
    public void setSize(Endpoint endpoint, int width, int height) {
        synchronized (pendingFrames) {
            frameSizes.put(endpoint, new Point(width, height));
        }
    }

    public void setScreenSize(int width, int height) {
        screenSize.set(width, height);
        requestRender();
    }

    public void queueFrame(Endpoint endpoint, VideoRenderer.I420Frame frame) {
        if (frame == null) {
            return;
        }
        synchronized (pendingFrames) {
            pendingFrames.put(endpoint, frame);
            long now = System.currentTimeMillis();
            // Once a second has passed, the count becomes lastFps only if frames kept arriving
            // (gap under 2 s); a longer gap gives 0. E.g. 25 frames, then one at 1.2 s, gives 25.
            if (now - secondStart >= 1000) {
                lastFps = (now - secondStart < 2000) ? framesThisSecond : 0;
                framesThisSecond = 0;
                secondStart = now;
            }
            framesThisSecond++;
        }
        requestRender();
    }

    // Drops queued frames; the next draw is black
    public void clearView() {
        synchronized (pendingFrames) {
            pendingFrames.clear();
        }
        requestRender();
    }

    public int getLastFps() {
        synchronized (pendingFrames) {
            // Reports 0 when no frame arrived for 2 s, as only queueFrame refreshes lastFps.
            return (System.currentTimeMillis() - secondStart < 2000) ? lastFps : 0;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);
        // Direct buffer in native order, 4 bytes per float, as glVertexAttribPointer needs for
        // client-side arrays.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
        GLES20.glGenTextures(3, textures, 0);
        String[] names = { "y_tex", "u_tex", "v_tex" };
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Sampler uniforms point at units 0-2; glUniform1i needs the program in use, hence
            // glUseProgram above.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, names[i]), i);
        }
        // Rows are tightly packed. With the default 4-byte alignment, chroma rows whose width is
        // not a multiple of 4 would be read wrong, e.g. 90 for width 180.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        for (Endpoint endpoint : Endpoint.values()) {
            VideoRenderer.I420Frame frame;
            synchronized (pendingFrames) {
                // Only the lookup is locked; drawing happens outside the lock, so queueFrame can
                // replace the frame meanwhile without blocking.
                frame = pendingFrames.get(endpoint);
            }
            if (frame != null) {
                drawFrame(frame);
            }
        }
    }

    private void drawFrame(VideoRenderer.I420Frame frame) {
        for (int i = 0; i < 3; i++) {
            // Chroma planes are half width and height, e.g. 640x480 gives 320x240.
            int w = (i == 0) ? frame.width : frame.width / 2;
            int h = (i == 0) ? frame.height : frame.height / 2;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            // The upload reads from the buffer position, so it is reset first, as the same buffers
            // are uploaded on every redraw.
            frame.yuvPlanes[i].position(0);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frame.yuvPlanes[i]);
        }
        int pos = GLES20.glGetAttribLocation(program, "in_pos");
        int tc = GLES20.glGetAttribLocation(program, "in_tc");
        quad.position(0);
        // Both attributes share one buffer with a 16-byte stride (4 floats); position 2 starts the
        // s,t pair.
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(pos);
        quad.position(2);
        GLES20.glVertexAttribPointer(tc, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(tc);
        // Four vertices as a triangle strip cover the viewport with two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
