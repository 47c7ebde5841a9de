package com.github.solvavik.nexusdialog;

import android.content.Context;
import android.view.ViewGroup;

import com.github.solvavik.nexusdialog.controllers.FormSectionController;
import com.github.solvavik.nexusdialog.utils.MessageUtil;
import com.talrifen.activity.R;
import com.talrifen.model.CreateAttributesResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a form's sections and model, lays their views into a container and checks the required
 * fields. Once the views are laid out, every value change is shown by the elements of that name,
 * marks the field's attribute as updated and is told to the FormChangedListener.
 */
public class FormController {

    private final Context context;
    /**
     * The model reports every real change back to this controller through valueChanged, so it is
     * built with it.
     */
    private final FormModel model = new FormModel(this);
    private final List<FormSectionController> sections = new ArrayList<>();
    private FormChangedListener formChangedListener;
    private boolean shown;

    public interface FormChangedListener {
        /**
         * @param attribute the changed field's attribute, null for values that are no field's
         *                  own, such as a document slot's file count
         * @param isClear   true when the new value is null or empty
         */
        void formChanged(CreateAttributesResponse.Attribute attribute, boolean isClear);
    }

    public FormController(Context context) {
        this.context = context;
    }

    public void setFormChangedListener(FormChangedListener formChangedListener) {
        this.formChangedListener = formChangedListener;
    }

    public FormModel getModel() {
        return model;
    }

    public List<FormSectionController> getSections() {
        return sections;
    }

    /**
     * Only elements already in the section get the model here, so add every element before adding
     * its section.
     */
    public void addSection(FormSectionController section) {
        sections.add(section);
        for (FormElementController element : section.getElements()) {
            element.setModel(model);
        }
    }

    /**
     * Each section's title goes in first, then its elements, in the order the sections were added.
     * Views not yet built are built here.
     */
    public void addFormElementsToView(ViewGroup container) {
        for (FormSectionController section : sections) {
            container.addView(section.getView());
            for (FormElementController element : section.getElements()) {
                container.addView(element.getView());
            }
        }
        // Set only after every view exists, so values written into the model while views are
        // built, such as a text field's initial value, are not reported as changes.
        shown = true;
    }

    /**
     * Elements whose view was never built are skipped, since refresh needs the view.
     */
    public void refreshElements() {
        for (FormSectionController section : sections) {
            for (FormElementController element : section.getElements()) {
                if (element.hasView()) {
                    element.refresh();
                }
            }
        }
    }

    /**
     * Stops at the first invalid field and marks nothing. showValidationErrors does the marking.
     */
    public boolean isValidInput() {
        for (FormSectionController section : sections) {
            for (FormElementController element : section.getElements()) {
                if (element.validationError() != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Marks each invalid field with its message and lists all messages in one dialog.
     */
    public void showValidationErrors() {
        StringBuilder messages = new StringBuilder();
        for (FormSectionController section : sections) {
            for (FormElementController element : section.getElements()) {
                String error = element.validationError();
                // Also called with null, so a message left from an earlier check is removed.
                element.setError(error);
                if (error != null) {
                    // Messages are joined one per line, e.g. two errors "A" and "B" give "A\nB".
                    messages.append(messages.length() > 0 ? "\n" : "").append(error);
                }
            }
        }
        if (messages.length() > 0) {
            MessageUtil.showAlertMessage(context.getString(R.string.validation_error_title), messages.toString(), context);
        }
    }

    void valueChanged(String name, Object value) {
        // Values set while the form is built, and the attributes kept beside the values, are no
        // changes.
        if (!shown || name.startsWith("create_attribute_")) {
            return;
        }
        for (FormSectionController section : sections) {
            for (FormElementController element : section.getElements()) {
                if (name.equals(element.getName()) && element.hasView()) {
                    element.refresh();
                    element.setError(null);
                }
            }
        }
        // Null when the field was not built from an attribute.
        CreateAttributesResponse.Attribute attribute = (CreateAttributesResponse.Attribute) model.getValue("create_attribute_" + name);
        if (attribute != null) {
            attribute.setUpdated(true);
        }
        if (formChangedListener != null) {
            // Only null or "" counts as clear. A value of "  " does not.
            formChangedListener.formChanged(attribute, value == null || value.toString().isEmpty());
        }
    }
}
