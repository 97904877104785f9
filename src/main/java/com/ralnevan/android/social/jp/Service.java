/*
 * Turns a DocumentType into a server path plus a light-TOS flag for the kr Service, and moves
 * community-button and share-dialog work onto the UI thread through Activity.runOnUiThread.
 * showCommunityButton uses the activity it is given, while hideCommunityButton and shareMessage
 * use ActivityStorage's current activity. The share dialog is driven by id: the callback is pushed
 * to CallbackRegistry, and only its id and a message/title/pictureUrl map go to
 * PartialViewController.
 */
package com.ralnevan.android.social.jp;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.jp.CommunityButtonManager;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.ui.PartialViewController;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import java.util.HashMap;

/**
 * JP document, community-button and share-message entry points. Documents are shown through
 * com.ralnevan.android.social.kr.Service.showDocument.
 */
public final class Service {
    public static enum DocumentType {
        LEGAL, AGREEMENT, CONTACT, TOS_LITE, AGREEMENT_LITE, SMS_VERIFICATION;
    }

    public static enum Gravity {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;
    }

    public static interface DismissListener {
        public void onDismiss();
    }

    public static interface OnShareMessageComplete extends DismissListener {
        @Override
        public void onDismiss();
    }

    public static interface OnDialogComplete extends com.ralnevan.android.social.kr.Service.OnDismissListener {
        @Override
        public void onDismiss();
    }

    public static interface ListDismissListener {
        public void onDismiss(java.util.ArrayList<java.lang.String> urlList);
    }

    public static void openDocument(final DocumentType documentType, final OnDialogComplete onComplete) {
        // path and useLightTOS keep these initial values only for a constant that no case handles.
        // A null documentType throws NullPointerException at the switch.
        String path = "";
        boolean useLightTOS = false;
        switch (documentType) {
        case LEGAL:
            path = "/thisgame/tokushoho";
            break;
        case AGREEMENT:
            path = "/thisgame/agreement";
            break;
        case CONTACT:
            path = "/thisgame/inquiry";
            break;
        case SMS_VERIFICATION:
            path = "/thisgame/user_verification";
            break;
        case TOS_LITE:
            // Only the two lite types set the flag. For example, TOS_LITE gives
            // /kiyaku/index_light_fr.html with true, while AGREEMENT gives /thisgame/agreement
            // with false.
            useLightTOS = true;
            path = "/kiyaku/index_light_fr.html";
            break;
        case AGREEMENT_LITE:
            useLightTOS = true;
            path = "/kiyaku/agreement_fr.html";
            break;
        default:
            Logger.d("JP::Service", "unknown documemnt type: " + documentType);
            break;
        }
        com.ralnevan.android.social.kr.Service.showDocument(path, useLightTOS, onComplete);
    }

    public static void showCommunityButton(final android.app.Activity activity, final Gravity gravity,
            final String theme) {
        // runOnUiThread runs the task at once when called on the UI thread and posts it otherwise.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                showCommunityButtonNow(activity, gravity, theme);
            }
        });
    }

    private static void showCommunityButtonNow(android.app.Activity activity, Gravity gravity, String theme) {
        // Starts at TOP_LEFT, so a TOP_LEFT input reaches default and keeps it. The switch only
        // translates between the two Gravity enums.
        com.ralnevan.android.jp.widget.CommunityButton.Gravity g = com.ralnevan.android.jp.widget.CommunityButton.Gravity.TOP_LEFT;
        switch (gravity) {
        case BOTTOM_LEFT:
            g = com.ralnevan.android.jp.widget.CommunityButton.Gravity.BOTTOM_LEFT;
            break;
        case BOTTOM_RIGHT:
            g = com.ralnevan.android.jp.widget.CommunityButton.Gravity.BOTTOM_RIGHT;
            break;
        case TOP_RIGHT:
            g = com.ralnevan.android.jp.widget.CommunityButton.Gravity.TOP_RIGHT;
            break;
        default:
            break;
        }
        CommunityButtonManager.getInstance().showCommunityButton(activity, g, theme);
    }

    public static void hideCommunityButton() {
        // Needs a current activity in ActivityStorage; its runOnUiThread serves only to reach the
        // UI thread.
        ActivityStorage.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                CommunityButtonManager.getInstance().hideCommunityButton();
            }
        });
    }

    public static void shareMessage(final String message, final String title, final String pictureUrl,
            final OnShareMessageComplete onComplete) {
        ActivityStorage.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                showShareDialog(message, title, pictureUrl, onComplete);
            }
        });
    }

    private static void showShareDialog(final String text, final String title, final String imageUrl,
            final OnShareMessageComplete callback) {
        CallbackRegistry callbacks = CallbackRegistry.getInstance();
        // The id returned by push, not the callback itself, is what PartialViewController
        // receives.
        int cbId = callbacks.push(callback);
        PartialViewController partialViewController = PartialViewController.getInstance();
        HashMap<String, Object> shareMessageData = new HashMap<String, Object>();
        shareMessageData.put("message", text);
        shareMessageData.put("title", title);
        shareMessageData.put("pictureUrl", imageUrl);
        try {
            partialViewController.show(PartialViewController.PartialViewType.ShareMessage, cbId, shareMessageData);
        } catch (SDKException e) {
            e.printStackTrace();
            // If show throws, the callback is dismissed here and its id is popped from the
            // registry. pop takes the id as a String, hence String.valueOf.
            if (callback != null) {
                callback.onDismiss();
                callbacks.pop(String.valueOf(cbId));
            }
        }
    }
}
