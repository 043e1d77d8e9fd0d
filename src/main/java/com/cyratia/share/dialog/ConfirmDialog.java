/*
 * Wraps a MyDialog whose positive listener calls positiveHandler, a no-op meant to be overridden;
 * the dialog then closes by MyDialog's auto-dismiss.
 */
package com.cyratia.share.dialog;

import android.app.Activity;
import android.content.DialogInterface;

//------------------------------------------------------------------------------------------------
// A yes/cancel question; the positive button calls positiveHandler(), Cancel just closes.
public class ConfirmDialog {

    MyDialog dialog;

    public ConfirmDialog(Activity activity, String title, String message) {
        this(activity, title, message, "Yes");
    }

    public ConfirmDialog(Activity activity, String title, String message, String positive) {
        dialog = new MyDialog(activity, title);
        dialog.setMessage(message);
        dialog.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog_if, int which) {
                positiveHandler();
            }
        });
        dialog.setNegativeButton("Cancel", null);
    }

    /**
     * Runs on the UI thread from the button click, before the dialog is dismissed.
     */
    public void positiveHandler() {
    }

    public void show() {
        dialog.show();
    }
}
