package com.github.solvavik.nexusdialog;

import android.content.Context;
import android.view.View;

/**
 * One element of a form: a name, the form's model and a view that is built on first use and kept.
 */
public abstract class FormElementController {

    private final Context context;
    private final String name;
    private FormModel model;
    private View view;
    private boolean hidden;

    protected FormElementController(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public Context getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    /**
     * Null until the element's section is added to a form controller.
     */
    public FormModel getModel() {
        return model;
    }

    /**
     * Set by FormController.addSection.
     */
    void setModel(FormModel model) {
        this.model = model;
    }

    /**
     * Built on the first call and kept. A hidden flag set before this applies to the new view.
     */
    public View getView() {
        if (view == null) {
            view = createView();
            view.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
        return view;
    }

    /**
     * Unlike getView, this never builds the view.
     */
    boolean hasView() {
        return view != null;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * The flag is kept, so hiding before the view exists still takes effect when it is built.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        if (view != null) {
            view.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    protected abstract View createView();

    /**
     * Shows the model's current value in the view; called only once the view exists.
     */
    public abstract void refresh();

    /**
     * The message telling why the element's value can't be sent, or null when it can.
     */
    protected String validationError() {
        return null;
    }

    /**
     * Shows the message on the element, or removes it for null.
     */
    protected void setError(String error) {
    }
}
