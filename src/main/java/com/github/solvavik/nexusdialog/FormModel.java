package com.github.solvavik.nexusdialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The values of one form by name: field values, and the attribute each field was built from under
 * "create_attribute_" plus the field name. A value that really changes is told to the form
 * controller that owns the model.
 */
public class FormModel {

    private final Map<String, Object> values = new HashMap<>();
    private final FormController formController;

    FormModel(FormController formController) {
        this.formController = formController;
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    /**
     * The new value is stored before the controller is told, so a listener that reads getValue
     * sees it. Setting an equal value, or null over null, reports nothing.
     */
    public void setValue(String name, Object value) {
        Object oldValue = values.put(name, value);
        if (!Objects.equals(oldValue, value)) {
            formController.valueChanged(name, value);
        }
    }
}
