/*
 * Groups elements under a title view. The form controller adds this title and then each element's
 * view to the same container, so the elements are not children of this view.
 */
package com.github.solvavik.nexusdialog.controllers;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.github.solvavik.nexusdialog.FormElementController;
import com.talrifen.activity.R;
import com.talrifen.model.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of form elements; its own view is the title.
 */
public class FormSectionController extends FormElementController {

    private final List<FormElementController> elements = new ArrayList<>();

    public FormSectionController(Context context, String title) {
        // The title is stored as the element's name, which createView shows.
        super(context, title);
    }

    public void addElement(FormElementController element) {
        elements.add(element);
    }

    public List<FormElementController> getElements() {
        return elements;
    }

    @Override
    protected View createView() {
        TextView title = new TextView(getContext());
        title.setText(getName());
        title.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Regular.ttf"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTextColor(getContext().getResources().getColor(R.color.black));
        title.setPadding(24, 24, 24, 8);
        return title;
    }

    /**
     * Nothing to refresh: the title does not come from the model.
     */
    @Override
    public void refresh() {
    }
}
