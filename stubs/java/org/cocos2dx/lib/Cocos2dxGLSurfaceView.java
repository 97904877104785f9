/*
 * Stand-in for the cocos2d-x engine's Cocos2dxGLSurfaceView (org.cocos2dx.lib), which is not rebuilt here.
 * Only the members the game uses: a GLES 2 GLSurfaceView that runs a Cocos2dxRenderer. Its GL thread starts
 * with the renderer and runs queueEvent's runnables whether or not frames are drawn. The engine's native
 * touch handlers are absent; the view takes the touches, as the engine's view does.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/** The engine's GL view. */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setFocusableInTouchMode(true);
    }

    /** Call once, after any EGL configuration: this starts the GL thread. */
    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        setRenderer(renderer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
