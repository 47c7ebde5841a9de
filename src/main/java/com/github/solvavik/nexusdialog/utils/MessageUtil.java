package com.github.solvavik.nexusdialog.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.talrifen.views.MaximobileDialog;

/**
 * Static helpers that build dialogs for callers: the alert shows itself when built, while the
 * progress indicator is left for the caller to show.
 */
public class MessageUtil {

    public static MaximobileDialog showAlertMessage(String title, String message, Context context) {
        return new MaximobileDialog(context, false, title, message);
    }

    /**
     * The indicator is returned unshown and indeterminate, so the caller decides when to show and
     * dismiss it.
     */
    public static ProgressDialog newProgressIndicator(String message, Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        return progressDialog;
    }
}
