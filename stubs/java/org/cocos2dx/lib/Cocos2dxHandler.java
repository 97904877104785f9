/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHandler (org.cocos2dx.lib), which is not rebuilt here.
 * Only the members the game uses: it shows the engine's edit-box dialog (message what = 2) on the UI thread
 * and returns the text through Cocos2dxHelper.setEditTextDialogResult.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.lang.ref.WeakReference;

/** UI-thread handler of the engine's dialog requests. */
public class Cocos2dxHandler extends Handler {
    public static final int HANDLER_SHOW_DIALOG = 1;
    public static final int HANDLER_SHOW_EDITBOX_DIALOG = 2;

    private final WeakReference<Activity> mActivity;

    public Cocos2dxHandler(Activity activity) {
        super(Looper.getMainLooper());
        mActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == HANDLER_SHOW_EDITBOX_DIALOG) {
            showEditBoxDialog((EditBoxMessage) msg.obj);
        }
    }

    private void showEditBoxDialog(final EditBoxMessage m) {
        Activity activity = mActivity.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final EditText input = new EditText(activity);
        // The engine's input modes 0..6: any, e-mail, numeric, phone, URL, decimal, single line.
        int type;
        switch (m.inputMode) {
            case 1: type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; break;
            case 2: type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED; break;
            case 3: type = InputType.TYPE_CLASS_PHONE; break;
            case 4: type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI; break;
            case 5: type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED; break;
            default: type = InputType.TYPE_CLASS_TEXT; break;
        }
        // Input flag 0 is a password field.
        if (m.inputFlag == 0 && (type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
            type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        if (m.isMultiline) {
            type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
        input.setInputType(type);
        // Return types 0..4: default, done, send, search, go.
        final int[] imeActions = {EditorInfo.IME_ACTION_NONE, EditorInfo.IME_ACTION_DONE,
                EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_GO};
        if (m.returnType >= 0 && m.returnType < imeActions.length) {
            input.setImeOptions(imeActions[m.returnType]);
        }
        if (m.maxLength > 0) {
            input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(m.maxLength) });
        }
        input.setText(m.content);

        new AlertDialog.Builder(activity)
                .setTitle(m.title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Cocos2dxHelper.setEditTextDialogResult(input.getText().toString());
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelled: the engine gets its text back unchanged.
                        Cocos2dxHelper.setEditTextDialogResult(m.content);
                    }
                })
                .show();
    }

    /** The engine's edit-box request. */
    public static class EditBoxMessage {
        public String title;
        public String content;
        public int inputMode;
        public int inputFlag;
        public int returnType;
        public int maxLength;
        public boolean isMultiline;

        public EditBoxMessage(String title, String content, int inputMode, int inputFlag, int returnType,
                int maxLength, boolean isMultiline) {
            this.title = title;
            this.content = content;
            this.inputMode = inputMode;
            this.inputFlag = inputFlag;
            this.returnType = returnType;
            this.maxLength = maxLength;
            this.isMultiline = isMultiline;
        }
    }
}
