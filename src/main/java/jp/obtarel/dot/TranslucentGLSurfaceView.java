package jp.obtarel.dot;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.MotionEvent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The engine's GL view over the web view: an EGL config with alpha and a translucent surface, so the web view
 * below shows wherever GL draws nothing. While touch events are disabled (JS setIsEnableTouchEvent) the touches
 * are left to the views below.
 */
public class TranslucentGLSurfaceView extends Cocos2dxGLSurfaceView {

    private volatile boolean isEnableTouchEvent = true;

    public TranslucentGLSurfaceView(Context context) {
        super(context);
        // Must come before the renderer is set.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    public void setIsEnableTouchEvent(boolean isEnable) {
        isEnableTouchEvent = isEnable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isEnableTouchEvent && super.onTouchEvent(event);
    }
}
