/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper (org.cocos2dx.lib), which is not rebuilt here.
 * Only the members the game calls. The engine's native side and its audio players are not present, so this
 * keeps only the engine's pause state.
 */
package org.cocos2dx.lib;

import android.content.Context;

/** Engine helper: the engine's pause state. */
public class Cocos2dxHelper {
    private static boolean sPaused = false;

    /** What the engine asks of its activity. */
    public interface Cocos2dxHelperListener {
        void showDialog(String pTitle, String pMessage);

        void showEditTextDialog(String pTitle, String pContent, int pInputMode, int pInputFlag,
                int pReturnType, int pMaxLength, boolean pIsMultiLine);

        void runOnGLThread(Runnable pRunnable);
    }

    /** pContext is the game activity; the stand-in has no assets or audio to set up with it. */
    public static synchronized void init(Context pContext, Cocos2dxHelperListener pListener) {
        sPaused = false;
    }

    public static synchronized void onPause() {
        sPaused = true;
    }

    public static synchronized void onResume() {
        sPaused = false;
    }

    /** The engine reloads its preloaded sound effects here; the stand-in loads none, so there are none to reload. */
    public static synchronized void reloadEffects() {
    }

    /** The stand-in has no engine to end. */
    public static synchronized void end() {
    }

    public static synchronized boolean isPaused() {
        return sPaused;
    }
}
