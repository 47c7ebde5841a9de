// Stand-in for the ActionSheet library (com.baoyz.actionsheet), written for this app from how the
// app calls it. It has only the members the app uses. Views are built in code, so it needs no
// resources and not the app's R.
package com.baoyz.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/** A dialog at the bottom of the screen with one button per title and a cancel button. */
public class ActionSheet extends DialogFragment {

    private static final String ARG_CANCEL = "cancel_title";
    private static final String ARG_TITLES = "other_titles";
    private static final String ARG_OUTSIDE = "cancel_outside";

    /** Is told about button clicks and about every dismissal. */
    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    // Not kept across re-creation of the fragment (it is not Parcelable); a re-created sheet still
    // shows and dismisses, it just tells no one.
    private ActionSheetListener listener;
    private boolean cancelled = true;
    private boolean dismissReported;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String[] titles = args.getStringArray(ARG_TITLES);
        Context context = requireContext();

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad, pad, pad);
        if (titles != null) {
            for (int i = 0; i < titles.length; i++) {
                final int index = i;
                panel.addView(newButton(context, titles[i], new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!cancelled || dismissReported) {
                            return; // only the first choice counts
                        }
                        cancelled = false;
                        if (listener != null) {
                            listener.onOtherButtonClick(ActionSheet.this, index);
                        }
                        dismissAllowingStateLoss();
                    }
                }));
            }
        }
        Button cancel = newButton(context, args.getString(ARG_CANCEL, "Cancel"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        LinearLayout.LayoutParams cancelParams = (LinearLayout.LayoutParams) cancel.getLayoutParams();
        cancelParams.topMargin = pad;
        panel.addView(cancel);

        // This stub shows the sheet as a plain Dialog at the bottom of the window, unlike the
        // library, whose Fragment adds its panel to the activity's own views.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(panel);
        dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_OUTSIDE, true));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private static Button newButton(Context context, String title, View.OnClickListener onClick) {
        Button button = new Button(context);
        button.setText(title);
        button.setOnClickListener(onClick);
        button.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The flag makes it one report per sheet, whichever way (button, cancel, back, touch
        // outside, fragment teardown) the dismissal came.
        if (!dismissReported) {
            dismissReported = true;
            if (listener != null) {
                listener.onDismiss(this, cancelled);
            }
        }
    }

    /** Collects the sheet's settings; {@link #show()} adds the sheet to the fragment manager. */
    public static class Builder {
        private final FragmentManager fragmentManager;
        private String cancelTitle = "Cancel";
        private String[] otherTitles = new String[0];
        private boolean cancelableOnTouchOutside = true;
        private ActionSheetListener listener;

        Builder(Context context, FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            cancelTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            otherTitles = titles != null ? titles : new String[0];
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public ActionSheet show() {
            Bundle args = new Bundle();
            args.putString(ARG_CANCEL, cancelTitle);
            args.putStringArray(ARG_TITLES, otherTitles);
            args.putBoolean(ARG_OUTSIDE, cancelableOnTouchOutside);
            ActionSheet sheet = new ActionSheet();
            sheet.setArguments(args);
            sheet.listener = listener;
            sheet.show(fragmentManager, "actionSheet");
            return sheet;
        }
    }
}
