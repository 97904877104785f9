/*
 * Stand-in for the cocos2d-x engine's Cocos2dxRenderer (org.cocos2dx.lib), which is not rebuilt here.
 * Only the members the game calls. It draws no scene (the engine's native renderer is absent): each frame waits
 * the animation interval and is cleared, transparent unless the renderer is opaque. The web-view timer calls its
 * callback every interval on the main thread from a Handler, not from drawing, so it also runs when no frame
 * is ever drawn.
 */
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** GL renderer of the engine view, and the timer that flushes replies to the web view. */
public class Cocos2dxRenderer implements GLSurfaceView.Renderer {
    private static volatile long sAnimationInterval = 16L;

    /** Called by the web-view timer. */
    public interface OnTimerCallback {
        void onTimeOut();
    }

    private static volatile long sWebViewInterval = 33L;
    private static volatile OnTimerCallback sWebViewCallback = null;
    private static Handler sWebViewHandler = null;
    private static final Runnable sWebViewTick = new Runnable() {
        @Override
        public void run() {
            sWebViewHandler.postDelayed(this, sWebViewInterval);
            sWebViewCallback.onTimeOut();
        }
    };

    private final boolean mOpaque;

    /** @param opaque false clears each frame to transparent, so views under the GL surface show through. */
    public Cocos2dxRenderer(boolean opaque) {
        mOpaque = opaque;
    }

    /** Seconds per frame. */
    public static void setAnimationInterval(double pAnimationInterval) {
        sAnimationInterval = (long) (pAnimationInterval * 1000);
    }

    /** Milliseconds between two calls of the web-view callback; used from the next call on. */
    public static void setWebViewInterval(long pInterval) {
        sWebViewInterval = pInterval;
    }

    /** Sets the callback and (re)starts the timer; the first call comes one interval later. */
    public static synchronized void setWebViewCallback(OnTimerCallback pCallback) {
        sWebViewCallback = pCallback;
        if (sWebViewHandler != null) {
            sWebViewHandler.removeCallbacks(sWebViewTick);
        }
        sWebViewHandler = new Handler(Looper.getMainLooper());
        sWebViewHandler.postDelayed(sWebViewTick, sWebViewInterval);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            Thread.sleep(sAnimationInterval);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        gl.glClearColor(0f, 0f, 0f, mOpaque ? 1f : 0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
    }
}
