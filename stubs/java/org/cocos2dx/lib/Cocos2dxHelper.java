/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper (org.cocos2dx.lib), which is not rebuilt here.
 * Only the members the game calls. The engine's native side and its audio players are not present, so this
 * keeps what init is given and the engine's lifecycle state, and hands the edit-box result to the GL thread.
 */
package org.cocos2dx.lib;

import android.content.Context;

/** Engine helper: the activity the engine talks to, and the engine's pause state. */
public class Cocos2dxHelper {
    private static Cocos2dxHelperListener sCocos2dxHelperListener = null;
    private static boolean sPaused = false;
    private static boolean sEnded = false;
    private static volatile String sEditTextDialogResult = null;

    /** What the engine asks of its activity. */
    public interface Cocos2dxHelperListener {
        void showDialog(String pTitle, String pMessage);

        void showEditTextDialog(String pTitle, String pContent, int pInputMode, int pInputFlag,
                int pReturnType, int pMaxLength, boolean pIsMultiLine);

        void runOnGLThread(Runnable pRunnable);
    }

    /** pContext is the game activity; the stand-in has no assets or audio to set up with it. */
    public static synchronized void init(Context pContext, Cocos2dxHelperListener pListener) {
        sCocos2dxHelperListener = pListener;
        sPaused = false;
        sEnded = false;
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

    public static synchronized void end() {
        sEnded = true;
        sCocos2dxHelperListener = null;
    }

    public static synchronized boolean isPaused() {
        return sPaused;
    }

    /** The text of the edit-box dialog goes to the engine on the GL thread (Cocos2dxHandler). */
    public static synchronized void setEditTextDialogResult(final String pResult) {
        if (sEnded || sCocos2dxHelperListener == null) {
            return;
        }
        sCocos2dxHelperListener.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                sEditTextDialogResult = pResult;
            }
        });
    }

    /** The last edit-box text the engine received; null before any. */
    public static String getEditTextDialogResult() {
        return sEditTextDialogResult;
    }
}
