/*
 * Renderer for a GLSurfaceView that passes only surface creation to its listener and draws
 * nothing. Because GLSurfaceView calls onSurfaceCreated on its GL thread, the listener runs there
 * with a current GL context.
 */
package gcd.bint.util;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GPU implements GLSurfaceView.Renderer {

    private Listener listener;

    public GPU(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        listener.onSurfaceCreated(gl, config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    public interface Listener {
        void onSurfaceCreated(GL10 gl, EGLConfig config);
    }

}
