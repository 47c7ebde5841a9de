/*
 * Shows a button that opens DocChooseActivity to view or choose documents for the field. The
 * button reads defaultValue, or later the model value, and falls back to the add label when that
 * is empty. A click records doc on the User instance and starts the activity for a result, with
 * DOCSHOW_REQUEST in read-only mode and DOCCHOOSE_REQUEST otherwise.
 */
package com.github.solvavik.nexusdialog.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.talrifen.MaximobileApplication;
import com.talrifen.activity.DocChooseActivity;
import com.talrifen.activity.R;
import com.talrifen.model.DocChooseModel;
import com.talrifen.model.User;
import com.talrifen.model.Utils;

import java.util.ArrayList;

public class DocSelectionController extends LabeledFieldController {

    /**
     * Request codes that let the activity's onActivityResult tell a read-only view apart from a
     * selection.
     */
    public static final int DOCSHOW_REQUEST = 101;
    public static final int DOCCHOOSE_REQUEST = 100;
    /**
     * Sent to the chooser only in selectable mode; updateAttachmentList swaps in a new list for
     * the next opening.
     */
    public ArrayList<DocChooseModel> attachmentList;
    private DocChooseModel doc;
    private String defaultValue;
    private boolean isReadOnly;
    private Button chooseBtn;
    private boolean isCreateRecord;

    public DocSelectionController(Activity context, String labelId, String label, boolean isMandatory, boolean isEditable, DocChooseModel doc, String defaultValue, boolean isReadOnly, boolean isCreateRecord) {
        super(context, labelId, label, isMandatory, isEditable);
        this.doc = doc;
        this.defaultValue = defaultValue;
        attachmentList = new ArrayList<>();
        this.isReadOnly = isReadOnly;
        this.isCreateRecord = isCreateRecord;
    }

    public void updateAttachmentList(ArrayList<DocChooseModel> updatedAttachments) {
        this.attachmentList = updatedAttachments;
    }

    @Override
    protected View createFieldView() {
        chooseBtn = new Button(getContext());
        if (TextUtils.isEmpty(defaultValue))
            chooseBtn.setText(getContext().getString(R.string.add));
        else
            chooseBtn.setText(defaultValue);
        chooseBtn.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Regular.ttf"));
        chooseBtn.setAllCaps(false);
        chooseBtn.setTextColor(getContext().getResources().getColor(R.color.white));
        chooseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDocChooseActivity(getContext());
            }
        });
        chooseBtn.setEnabled(isEnabled);
        return chooseBtn;
    }

    private void showDocChooseActivity(Context context) {

        // The chosen doc is recorded on the User instance before the activity starts, in addition
        // to the "doc" extra.
        User.getInstance().setChoosingDoc(doc);

        Intent intent = new Intent(context, DocChooseActivity.class);
        intent.putExtra("doc", doc);
        intent.putExtra("attributeName", MaximobileApplication.get().getLastAttributeName());
        intent.putExtra("recordId", MaximobileApplication.get().getLastRecordId());
        intent.putExtra("readOnly", isReadOnly);
        intent.putExtra("isCreateRecord", isCreateRecord);

        // Read-only mode sends no attachment list. The cast needs the controller's context to be
        // an Activity, as the constructor's parameter type requires.
        if (isReadOnly) {
            ((Activity) context).startActivityForResult(intent, DOCSHOW_REQUEST);
        } else {
            intent.putExtra("attachmentList", attachmentList);
            ((Activity) context).startActivityForResult(intent, DOCCHOOSE_REQUEST);
        }

    }

    /**
     * chooseBtn is set only in createFieldView, so refresh must follow view creation; an empty
     * model value shows the add label, just as an empty defaultValue does.
     */
    @Override
    public void refresh() {
        String value = (String) getModel().getValue(getName());
        if (TextUtils.isEmpty(value))
            chooseBtn.setText(getContext().getString(R.string.add));
        else
            chooseBtn.setText(value);
    }
}
