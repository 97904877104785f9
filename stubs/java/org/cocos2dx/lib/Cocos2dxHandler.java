/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHandler (org.cocos2dx.lib), which is not rebuilt here.
 * Only the members the game uses: a handler on the UI thread for the engine's dialog requests. The stand-in
 * engine makes none, so it shows no dialog.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** UI-thread handler of the engine's dialog requests. */
public class Cocos2dxHandler extends Handler {

    public Cocos2dxHandler(Activity activity) {
        super(Looper.getMainLooper());
    }

    /** The engine's edit-box request. */
    public static class EditBoxMessage {
        public EditBoxMessage(String title, String content, int inputMode, int inputFlag, int returnType,
                int maxLength, boolean isMultiline) {
        }
    }
}
