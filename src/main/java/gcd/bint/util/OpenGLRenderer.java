/*
 * Clears a GLSurfaceView to opaque black on every frame and sleeps between frames to pace drawing
 * at roughly 60 per second.
 */
package gcd.bint.util;

import android.opengl.GLES10;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRenderer implements GLSurfaceView.Renderer {
    private static final int FPS = 60;

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GLES10.GL_COLOR_BUFFER_BIT);

        // 1000 / 60 is integer division, so each frame sleeps 16 ms on top of the clear, which
        // lands just under 60 frames per second.
        Common.sleep(1000 / FPS);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES10.glViewport(0, 0, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES10.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    }
}
