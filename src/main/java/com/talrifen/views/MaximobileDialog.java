package com.talrifen.views;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's message dialog. It shows itself when built, with an OK button that closes it; its
 * positive button starts hidden, for callers that give it a text, a listener and VISIBLE.
 */
public class MaximobileDialog {

    private final AlertDialog dialog;

    public MaximobileDialog(Context context, boolean cancelable, String message) {
        this(context, cancelable, null, message);
    }

    public MaximobileDialog(Context context, boolean cancelable, String title, String message) {
        // OK is the negative button, which leaves the positive slot free for callers to fill.
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setNegativeButton(android.R.string.ok, null)
                .create();
        // show() must come first: AlertDialog makes its buttons only when shown, so before it
        // getPositiveButton() returns null.
        dialog.show();
        getPositiveButton().setVisibility(View.GONE);
    }

    public Button getPositiveButton() {
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
