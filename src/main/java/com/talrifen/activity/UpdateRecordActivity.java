/*
 * Shows an existing record of an app as a form built from a service-supplied attribute list, lets
 * the user edit it, and sends the edit back as a plain save, a route with a memo, or a status
 * change. The list comes either from a fresh load in CreateRouteFormTask or from updateAttributes,
 * after a field marked as affecting others changes; in that case a new instance of this activity
 * is stacked with the recalculated request, and its result is passed back down the stack.
 * fillNextElement walks the list one index at a time, and lookup-backed attributes go to
 * AsyncTasks that add their element and call it again. Once the list is exhausted it adds related
 * objects, doc slots and buttons. The FormController model keeps each field value under the
 * attribute name and the Attribute itself under "create_attribute_" plus that name, which the
 * request builders read back. An rt (related-table) form returns a list of changes to its parent
 * instead of calling the service.
 */
package com.talrifen.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.baoyz.actionsheet.ActionSheet;
import com.github.solvavik.nexusdialog.FormController;
import com.github.solvavik.nexusdialog.FormElementController;
import com.github.solvavik.nexusdialog.FormModel;
import com.github.solvavik.nexusdialog.controllers.AlnSearchableSelectionController;
import com.github.solvavik.nexusdialog.controllers.AutoCompleteSearchableSelectionController;
import com.github.solvavik.nexusdialog.controllers.ClassStructureController;
import com.github.solvavik.nexusdialog.controllers.DatePickerController;
import com.github.solvavik.nexusdialog.controllers.DateTimePickerController;
import com.github.solvavik.nexusdialog.controllers.DocSelectionController;
import com.github.solvavik.nexusdialog.controllers.EditTextController;
import com.github.solvavik.nexusdialog.controllers.FormSectionController;
import com.github.solvavik.nexusdialog.controllers.RelatedObjectController;
import com.github.solvavik.nexusdialog.controllers.SearchableSelectionController;
import com.github.solvavik.nexusdialog.controllers.SwitchController;
import com.github.solvavik.nexusdialog.controllers.TableDomainController;
import com.github.solvavik.nexusdialog.controllers.TimePickerController;
import com.google.zxing.integration.android.IntentIntegrator;
import com.talrifen.MaximobileApplication;
import com.talrifen.model.AlnDomainResponse;
import com.talrifen.model.App;
import com.talrifen.model.ClassStructureRequest;
import com.talrifen.model.ClassStructureResponse;
import com.talrifen.model.CreateAttributesResponse;
import com.talrifen.model.Doc;
import com.talrifen.model.DocChooseModel;
import com.talrifen.model.NumericDomainsResponse;
import com.talrifen.model.RecordListResponse;
import com.talrifen.model.RelatedObject;
import com.talrifen.model.RelatedObjectChange;
import com.talrifen.model.RelatedObjectChangeDto;
import com.talrifen.model.RouteAttributeResponse;
import com.talrifen.model.RtRouteAttributesRequest;
import com.talrifen.model.SynonymDomainRequest;
import com.talrifen.model.SynonymDomainResponse;
import com.talrifen.model.TableDomainRequest;
import com.talrifen.model.UpdateAttributeResponse;
import com.talrifen.model.UpdateAttributesRequest;
import com.talrifen.model.UpdateRecordRequest;
import com.talrifen.model.UpdateRecordResponse;
import com.talrifen.model.User;
import com.talrifen.model.Utils;
import com.talrifen.util.WSHelper;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.piwik.sdk.extra.TrackHelper;

import retrofit2.Call;

/**
 * Reads its inputs from the starting intent: app, recordId, readOnly and attributeName, and
 * optionally PARENTRECORDID with PARENTATTRIBUTESLIST, imagepaths with pathDocMap, rtRequest with
 * childtbatributeName, and update_form with its request, related changes and update flags. The
 * formChanged listener writes the same keys when it stacks a recalculated instance, so a key
 * renamed in one place must be renamed in the other.
 */
public class UpdateRecordActivity extends AppCompatActivity {

    /**
     * related object section attribute name
     */
    private String attributeName;
    /**
     * Name of the child-table attribute this rt form edits. It is copied onto every
     * RelatedObjectChange that updateRtRecord creates and passed on when the form is recalculated.
     * It is set only when an rtRequest extra is present.
     */
    private String childTbAtributeName;
    /**
     * Record Response
     */
    private RecordListResponse.Record mRecord;
    /**
     * Attribute List for Form Rendering
     */
    private RouteAttributeResponse routeAttributeResponse;
    /**
     * Attributes of the parent record, sent with the table-domain lookups and attribute
     * recalculations of an rt form. On a top-level form it stays null.
     */
    private ArrayList<CreateAttributesResponse.Attribute> parentAttributeList;
    /**
     * Currently opened model clearList
     */
    private List<String> clearList;
    /**
     * Currently opened rt object clearList
     */
    private List<String> clearRtList;
    /**
     * Current Record ID
     */
    private String recordId;
    /**
     * Record id of the parent when this is a child form, otherwise the same value as recordId. It
     * is passed to table lookups, related object fields and recalculated instances.
     */
    private String parentRecordId;
    /*
    Dialog for form loading Progress
     */
    private Dialog formLoadProgressDialog;
    /**
     * Current Application
     */
    private App app;
    /**
     * Current Selected Attribute Index
     */
    private int currIndex = -1;
    /**
     * Read-only flag from the intent. When it is true, every field is built not editable, because
     * readOnly ? !readOnly : attribute.getIsReadonly() == 0 yields false. Otherwise a field is
     * editable only when its attribute's isReadonly is 0; for example, isReadonly 1 on an editable
     * screen gives false.
     */
    private Boolean readOnly;
    /**
     * Updated Doc Files
     */
    private List<String> imagePaths = new ArrayList<>();

    /**
     * Updated Doc Files Map
     */
    private HashMap<String, Doc> pathDocMap;

    /**
     * Real Time Route Object
     */
    private RtRouteAttributesRequest rtRouteAttributesRequest;

    /**
     * True when this instance was stacked to show the form recalculated after an affecting field
     * changed. The attribute list then comes from updateAttributes instead of a fresh load, and
     * doc slots show the counts of files already chosen.
     */
    private boolean isUpdateForm;

    /**
     * Related Objects changes
     */
    private ArrayList<RelatedObjectChange> relatedObjectChanges;

    /**
     * Update Attribute List to check updated or not
     */
    private HashMap<String, Boolean> updateAttributeMap;

    /* form control */
    private FormController formController;

    /**
     * Form built
     */
    private boolean formBuilt;

    /**
     * Save button, enabled once the form has changes
     */
    private Button saveBtn;
    /**
     * Whether the save button starts enabled. It becomes true on the first change and is passed to
     * a recalculated instance, so the new form keeps an active save button for edits made before
     * the reload.
     */
    private boolean latestSaveBtnStatus = false;

    /** Each docs slot's field, by its doc name, so a chooser's result updates the slot that was chosen. */
    HashMap<String, DocSelectionController> docSelectionControllers = new HashMap<>();

    public UpdateRecordActivity() {
    }

    /**
     * Request code of a stacked recalculated instance. When it returns, this instance passes the
     * result data to its own caller and finishes too.
     */
    private final int REQUEST_UPDATE = 1988;

    /**
     * Built at the end of onCreate and attached to every FormController this activity creates. It
     * enables the save button and, for a change to an attribute whose hasAffect is 1, opens the
     * recalculated form.
     */
    private FormController.FormChangedListener mFormChangedListener;

    /**
     * Reads the intent, starts loading the attributes in one of two ways, sets the title and
     * prepares the change listener. The listener is assigned after the task starts, but the task's
     * onPostExecute runs later on the main thread, after onCreate returns, so the listener exists
     * before any FormController is given it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_record);

        // Clears any memo kept in the application from an earlier record, because UpdateRecordTask
        // puts the stored memo on every request it sends.
        MaximobileApplication.get().setLastMemo("");

        app = (App) getIntent().getSerializableExtra("app");
        readOnly = getIntent().getBooleanExtra("readOnly", false);
        // Also stores the flag in the application, since button visibility and doc slots read it
        // from there rather than from this field.
        MaximobileApplication.get().setReadOnly(readOnly);
        recordId = getIntent().getStringExtra("recordId");
        latestSaveBtnStatus = getIntent().getBooleanExtra("latestSaveBtnStatus", false);
        // A child form receives its parent's id and attributes; a top-level form treats its own
        // record as the parent.
        if(getIntent().hasExtra("PARENTRECORDID")){
            parentRecordId = getIntent().getStringExtra("PARENTRECORDID");
            parentAttributeList = (ArrayList<CreateAttributesResponse.Attribute>) getIntent().getSerializableExtra("PARENTATTRIBUTESLIST");
        }else {
            parentRecordId = recordId;
        }

        attributeName = getIntent().getStringExtra("attributeName");
        // Files chosen before a recalculation arrive together with their doc mapping. Without them
        // the map starts empty and imagePaths keeps its initial empty list.
        if (getIntent().hasExtra("imagepaths")) {
            imagePaths = (List<String>) getIntent().getSerializableExtra("imagepaths");
            pathDocMap = (HashMap<String, Doc>) getIntent().getSerializableExtra("pathDocMap");
        } else {
            pathDocMap = new HashMap<>();
        }
        // The presence of rtRequest is what makes this an rt form, because isRtForm tests that
        // field for null.
        if (getIntent().hasExtra("rtRequest")) {
            rtRouteAttributesRequest = (RtRouteAttributesRequest) getIntent().getSerializableExtra("rtRequest");
            childTbAtributeName = getIntent().getStringExtra("childtbatributeName");
        }
        isUpdateForm = getIntent().getBooleanExtra("update_form", false);

        // Update mode: the previous instance sent the changed form, the service recalculates it, a
        // 401 restarts at login, and updateForm builds the form from the answer.
        if (isUpdateForm) {
            relatedObjectChanges = (ArrayList<RelatedObjectChange>) getIntent().getSerializableExtra("relatedObjectChanges");
            updateAttributeMap = (HashMap<String, Boolean>) getIntent().getSerializableExtra("updateattributemap");
            AsyncTask<UpdateAttributesRequest, Void, UpdateAttributeResponse> updateAttributeTask = new AsyncTask<UpdateAttributesRequest, Void, UpdateAttributeResponse>() {

                Dialog pd;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Shows the load dialog, which fillNextElement hides after the last element is
                    // built.
                    showFormLoadProgressDialog(getString(R.string.loading));
                }

                @Override
                protected UpdateAttributeResponse doInBackground(UpdateAttributesRequest... params) {
                    try {
                        UpdateAttributeResponse updateAttributesResponse;
                        // An rt form asks the related-table variant of the recalculation, with the
                        // same request.
                        if(isRtForm())
                            updateAttributesResponse = WSHelper.getInstance().rtUpdateAttributes(params[0]);
                        else
                            updateAttributesResponse = WSHelper.getInstance().updateAttributes(params[0]);
                        return updateAttributesResponse;
                    } catch (WSHelper.AuthException e) {
                        e.printStackTrace();
                        UpdateAttributeResponse rsp = new UpdateAttributeResponse();
                        rsp.setResponseCode("401");
                        return rsp;
                    }
                }

                @Override
                protected void onPostExecute(UpdateAttributeResponse updateAttributeResponse) {
                    super.onPostExecute(updateAttributeResponse);
                    // Only a 401 restarts at login. Any other response, including one with an
                    // error code, goes on to updateForm, which ignores a null answer.
                    if (updateAttributeResponse != null && "401".equals(updateAttributeResponse.getResponseCode())) {
                        Utils.restartWithLogin(UpdateRecordActivity.this);
                        return;
                    }
                    updateForm(updateAttributeResponse);

                }
            };

            // Written by the previous instance's listener with the current attribute values and
            // the name of the changed attribute.
            UpdateAttributesRequest updateAttributesRequest = (UpdateAttributesRequest) getIntent().getSerializableExtra("update_attr_request");
            updateAttributeTask.execute(new UpdateAttributesRequest[]{updateAttributesRequest});
        } else {
            // A fresh form starts with no update flags. updateAttributesListValues fills the map
            // each time the form is synced.
            updateAttributeMap = new HashMap<>();
            new CreateRouteFormTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /* action bar title */
        String updateText = getString(MaximobileApplication.get().getReadOnly()  ? R.string.show_record: R.string.update_record);
        // Status-based apps use the change status label as the title, replacing the show or update
        // title.
        if (Boolean.TRUE.equals(app.getChangeStatusBased()))
            updateText = getString(R.string.btn_change_status);
        SpannableString s = new SpannableString(updateText);
        // Applies the light Roboto font asset across the whole title text.
        s.setSpan(new TypefaceSpan(this, "fonts/Roboto-Light.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setTitle(s);

        // Lets fillNextElement finish the form and add its buttons once the attribute list is
        // exhausted.
        formBuilt = false;

        mFormChangedListener = new FormController.FormChangedListener() {

            @Override
            public void formChanged(final CreateAttributesResponse.Attribute changedAttribute, boolean ignorable) {
                if (changedAttribute != null) {
                    // saveBtn exists only on top-level forms of status-based or routable apps, so
                    // other forms skip the styling. Read-only mode keeps it hidden even when
                    // enabled.
                    if (saveBtn != null) {
                        saveBtn.setVisibility(MaximobileApplication.get().getReadOnly() ? View.GONE : View.VISIBLE);
                        saveBtn.setBackgroundColor(getResources().getColor(R.color.formgreen));
                        saveBtn.setTextColor(Color.WHITE);
                        saveBtn.setEnabled(true);
                        latestSaveBtnStatus = true;
                        saveBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                updateRecord(true);
                            }
                        });
                    }
                } else {
                    // With no attribute, the save button is enabled only while there are pending
                    // file paths.
                    if (saveBtn != null && Utils.isNotEmpty(imagePaths)) {
                        saveBtn.setVisibility(MaximobileApplication.get().getReadOnly() ?  View.GONE : View.VISIBLE);
                        saveBtn.setBackgroundColor(getResources().getColor(R.color.formgreen));
                        saveBtn.setTextColor(Color.WHITE);
                        saveBtn.setEnabled(true);
                        latestSaveBtnStatus = true;

                        saveBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                updateRecord(true);
                            }
                        });
                    }

                }
                // Only a non-ignorable change to an attribute with hasAffect 1 reloads the form.
                // Every other change stops here with the save button already updated.
                if (changedAttribute == null || changedAttribute.getHasAffect() != 1 || ignorable)
                    return;

                // Copies the current field values into the Attribute objects, so the request below
                // carries what the user typed, and records their update flags for the next
                // instance.
                updateAttributesListValues();

                UpdateAttributesRequest updateAttributesRequest = new UpdateAttributesRequest();
                updateAttributesRequest.setApp(app.getApp());
                updateAttributesRequest.setSessionId(User.getInstance().getSessionId());
                updateAttributesRequest.setUserid(User.getInstance().getUserid());
                // The recalculation request has no record id; the service works from the attribute
                // list and the changed attribute's name.
                updateAttributesRequest.setRecordId(null);
                updateAttributesRequest.setAttributeList(routeAttributeResponse.getAttributeList());
                updateAttributesRequest.setChangedAttributeName(changedAttribute.getAttributeName());
                if (isRtForm()) {
                    updateAttributesRequest.setChildTbName(rtRouteAttributesRequest.getChildTbName());
                    updateAttributesRequest.setMainTbName(rtRouteAttributesRequest.getMainTbName());
                    updateAttributesRequest.setRelation(rtRouteAttributesRequest.getRelation());
                    updateAttributesRequest.setParentAttributeList(parentAttributeList);
                }

                // Stacks a new instance of this activity without animation to show the
                // recalculated form. Its result comes back under REQUEST_UPDATE, where this
                // instance passes it on and finishes, so a chain of recalculations unwinds back to
                // the first caller.
                Intent nextIntent = new Intent(UpdateRecordActivity.this, UpdateRecordActivity.class);
                nextIntent.putExtra("app", app);
                nextIntent.putExtra("update_form", true);
                nextIntent.putExtra("update_attr_request", updateAttributesRequest);
                nextIntent.putExtra("latestSaveBtnStatus", latestSaveBtnStatus );
                // Pending files and their doc mapping travel along, so the new instance can upload
                // them and show their counts. The paths are copied into an ArrayList, which is
                // Serializable.
                if (imagePaths != null) {
                    nextIntent.putExtra("imagepaths", new ArrayList<>(imagePaths));
                    nextIntent.putExtra("pathDocMap", pathDocMap);
                }
                nextIntent.putExtra("relatedObjectChanges", relatedObjectChanges);
                nextIntent.putExtra("recordId", recordId);


                if (isRtForm()) {
                    nextIntent.putExtra("rtRequest", rtRouteAttributesRequest);
                    nextIntent.putExtra("childtbatributeName", childTbAtributeName);
                    nextIntent.putExtra("PARENTRECORDID",parentRecordId );
                    nextIntent.putExtra("PARENTATTRIBUTESLIST",parentAttributeList );
                }
                // Update flags carry over, so fields the user already changed stay flagged in the
                // recalculated form and are still sent on save.
                nextIntent.putExtra("updateattributemap", updateAttributeMap);
                nextIntent.putExtra("attributeName",attributeName);
                nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(nextIntent, REQUEST_UPDATE);
            }
        };
    }

    /**
     * Replaces the field with a new dialog from Utils, titled with the loading string and showing
     * the given message.
     */
    private void showFormLoadProgressDialog(String message) {
        formLoadProgressDialog = Utils.createProgressDialog(this, getString(R.string.loading), message);
    }

    /**
     * Cancels the last dialog shown through showFormLoadProgressDialog, and does nothing if none
     * was shown.
     */
    private void hideFormLoadProgressDialog() {
        if (formLoadProgressDialog != null) {
            formLoadProgressDialog.cancel();
        }
    }

    /**
     * For an rt form, copies each locally held UPDATE change of this record from the session onto
     * the service attribute of the same name. A reopened child record therefore shows edits that
     * have not been sent yet. Only the first attribute with a matching name receives each change.
     */
    private void reflectLocalRtChangesOverServiceResponse() {
        if (isRtForm()) {
            for (RelatedObjectChange relatedObjectChange : User.getInstance().getCurrRtRelatedObjectChangesOverServiceRecords()) {
                // Matches on record id and the UPDATE operation, so local inserts and changes of
                // other records are left out.
                if (relatedObjectChange.getRecordid().equals(recordId) && "UPDATE".equals(relatedObjectChange.getOperationType())) {
                    for (CreateAttributesResponse.Attribute attribute : routeAttributeResponse.getAttributeList()) {
                        if (relatedObjectChange.getAttributeName().equals(attribute.getAttributeName())) {
                            attribute.setAttributeValue(relatedObjectChange.getAttributeValue());
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives focus to the form's container view each time the screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        View v = findViewById(R.id.update_record_lay);
        v.requestFocus();
    }

    /**
     * A form is an rt form exactly when it was started with an rtRequest extra.
     */
    private boolean isRtForm() {
        return rtRouteAttributesRequest != null;
    }

    /**
     * Inflates the record menu and returns true so it is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_update_record, menu);
        return true;
    }

    /**
     * Deletes temporary doc files through Utils when the screen is destroyed, which also happens
     * when a stacked instance finishes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.cleanTempDocFiles();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Leaves the screen, asking first when any field is flagged updated or any doc slot has a
     * value. When nothing is set, the same listener is called directly with BUTTON_POSITIVE, so
     * both paths run positiveAction.
     */
    private void goBack() {
        DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
            private void positiveAction() {
                UpdateRecordActivity.super.onBackPressed();
                // Only a top-level form clears the rt records and changes kept in the session; a
                // child form leaves them for its parent.
                if (!isRtForm()) {
                    User.getInstance().setCurrRtLocalRecords(null);
                    User.getInstance().setCurrRtRelatedObjectChangesOverServiceRecords(null);
                }
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only the positive button leaves; any other button does nothing in this listener.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    positiveAction();
                }
            }
        };

        if (isAnyDataSet()) {
            Utils.createYesOrNoDialog(this, getString(R.string.sure_to_exit), continueListener).show();
        } else {
            continueListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /**
     * Returns an rt form's changes to its caller as the RELATEDCHANGES extra with RESULT_OK, then
     * finishes. A caller that handles RELATEDOBJECTSKEY the way onActivityResult here does appends
     * them to its pending related changes.
     */
    private void goBackToRtRecords(ArrayList<RelatedObjectChange> changes) {
        RecordListResponse.Record record = new RecordListResponse.Record();
        List<RecordListResponse.Record.Attribute> attrs = new ArrayList<>();
        int sequenceId = 0;
        for (RelatedObjectChange change : changes) {
            RecordListResponse.Record.Attribute attribute = new RecordListResponse.Record.Attribute();
            attribute.setAttributeValue(change.getAttributeValue());
            attribute.setDataType(change.getDataType());
            if (sequenceId < 4) {
                attribute.setIsList("1");
            } else {
                attribute.setIsList("0");
            }
            attribute.setSequence(sequenceId);
            attribute.setLabel(change.getLabel());
            attrs.add(attribute);
            sequenceId++;
        }
        record.setAttributeList(attrs);

        Intent upIntent = NavUtils.getParentActivityIntent(this);
        upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        upIntent.putExtra("RELATEDCHANGES", changes);
        this.setResult(Activity.RESULT_OK, upIntent);
        finish();
    }


    /**
     * Ends the screen after a finished save, route or status change. It clears the session's rt
     * caches, returns RESULT_OK with update set to true so the caller can reload, and sets the
     * page to open to 0 in the application.
     */
    private void goBackAndUpdateDataSets() {
        User.getInstance().setCurrRtLocalRecords(null);
        User.getInstance().setCurrRtRelatedObjectChangesOverServiceRecords(null);

        Intent upIntent = NavUtils.getParentActivityIntent(this);
        upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        upIntent.putExtra("update", true);
        MaximobileApplication.get().setPageWillBeOpen(0);
        setResult(Activity.RESULT_OK, upIntent);
        finish();
    }

    /**
     * Decides whether leaving needs confirmation. It is true when any element's Attribute is
     * flagged updated, or when any doc slot holds a value in the model. Elements without a model
     * or without a stored Attribute are skipped.
     */
    private boolean isAnyDataSet() {
        if (formController != null && formController.getSections() != null) {
            for (int i = 0; i < formController.getSections().size(); i++) {
                for (int j = 0; j < formController.getSections().get(i).getElements().size(); j++) {
                    FormElementController fec = formController.getSections().get(i).getElements().get(j);

                    FormModel model = fec.getModel();
                    if (model != null) {
                        CreateAttributesResponse.Attribute att = (CreateAttributesResponse.Attribute) model.getValue("create_attribute_" + fec.getName());

                        if (att == null)
                            continue;
                        if (att.getUpdated() == true)
                            return true;
                    }
                }
            }
        }

        // Before the form is built nothing can have been attached.
        if (formController == null)
            return false;
        // fillDocPaths writes a file-count label under each doc name, so a non-null value means
        // files are chosen or already attached.
        for (Doc doc : app.getDocs()) {
            if (formController.getModel().getValue(doc.getDocName()) != null) {
                return true;
            }
        }

        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back key, with the same confirmation.
        if (item.getItemId() == android.R.id.home) {
            goBack();
        }
        return true;
    }

    /**
     * Copies each element's current value into its Attribute and records the Attribute's updated
     * flag in updateAttributeMap under its name. It runs at the end of each build, so the
     * Attributes hold the values as displayed, and before a recalculation, so the request carries
     * the user's edits.
     */
    private void updateAttributesListValues() {
        for (int i = 0; i < formController.getSections().size(); i++) {
            for (int j = 0; j < formController.getSections().get(i).getElements().size(); j++) {
                FormElementController fec = formController.getSections().get(i).getElements().get(j);
                if (fec.getModel() == null)
                    continue;
                CreateAttributesResponse.Attribute att = (CreateAttributesResponse.Attribute) fec.getModel().getValue("create_attribute_" + fec.getName());

                if (att == null)
                    continue;

                updateAttributeMap.put(att.getAttributeName(), att.getUpdated());
                // Date, date-time and time pickers give their formatted display text. A DURATION
                // picker gives durationValue as text instead.
                if (fec instanceof DatePickerController) {
                    att.setAttributeValue(((DatePickerController) fec).displayedValue());
                } else if (fec instanceof DateTimePickerController) {
                    att.setAttributeValue(((DateTimePickerController) fec).displayedValue());
                } else if (fec instanceof TimePickerController) {
                    TimePickerController timePickerController = (TimePickerController) fec;
                    if ("DURATION".equals(att.getDataType())) {
                        att.setAttributeValue(timePickerController.durationValue()+"");
                    } else {
                        att.setAttributeValue(timePickerController.displayedValue());
                    }
                } else if (fec instanceof ClassStructureController) {
                    Object value_id = fec.getModel().getValue(fec.getName() + "_id");
                    Object value = fec.getModel().getValue(fec.getName());
                    if (value_id != null && value != null) {
                        att.setClassstructureid(value_id.toString());
                        att.setAttributeValue(value.toString());
                    }
                } else {
                    // For other elements, a null model value leaves the Attribute's value as it
                    // was.
                    if (fec.getModel().getValue(fec.getName()) == null) {
                    } else {
                        att.setAttributeValue(fec.getModel().getValue(fec.getName()).toString());
                    }
                }

            }
        }
    }

    /**
     * Starts a status change. It validates the form, then asks the service which statuses are
     * available from the app's change status domain, sending the changed visible fields and the
     * current STATUS value. ChangeStatusSynonymDomainTask shows the choices, then a memo dialog,
     * then calls changeStatusUpdateRecord.
     */
    private void getSynonymStatus() {
        if (!formController.isValidInput()) {
            formController.showValidationErrors();
            return;
        }

        SynonymDomainRequest statusRequest = new SynonymDomainRequest();
        // The domain id comes from the application's current app, while the app name comes from
        // this screen's app.
        String domainid = MaximobileApplication.get().getCurrentApp().getChangeStatusDomainId();
        statusRequest.setApp(app.getApp());
        statusRequest.setRecordId(recordId);
        statusRequest.setUserid(User.getInstance().getUserid());
        statusRequest.setSessionId(User.getInstance().getSessionId());
        statusRequest.setDomainid(domainid);

        // Built like the list in updateRecord: only Attributes that are visible and flagged
        // updated are sent, each with the value rule of its element type, but without the spec
        // flag.
        List<UpdateRecordRequest.Attribute> attrs = new ArrayList<UpdateRecordRequest.Attribute>();
        for(int i=0; i< formController.getSections().size(); i++) {
            for(int j=0; j< formController.getSections().get(i).getElements().size(); j++) {
                FormElementController fec = formController.getSections().get(i).getElements().get(j);
                CreateAttributesResponse.Attribute att = (CreateAttributesResponse.Attribute) fec.getModel().getValue("create_attribute_" + fec.getName());

                if(att == null)
                    continue;
                /* Skip Hidden Fields */
                if(att.getIsHidden() == 1)
                    continue;
                if(att.getUpdated() == false)
                    continue;

                UpdateRecordRequest.Attribute attribute = new UpdateRecordRequest.Attribute();
                attribute.setAttributeName(att.getAttributeName());
                attribute.setDataType(att.getDataType());
                if(fec instanceof DatePickerController) {
                    attribute.setAttributeValue(((DatePickerController) fec).displayedValue());
                }else if (fec instanceof DateTimePickerController) {
                    attribute.setAttributeValue(((DateTimePickerController) fec).displayedValue());
                }else if (fec instanceof TimePickerController) {
                    TimePickerController timePickerController = (TimePickerController)fec;
                    if ("DURATION".equals(attribute.getDataType())) {
                        attribute.setAttributeValue(timePickerController.durationValue() + "");
                    } else {
                        attribute.setAttributeValue(timePickerController.displayedValue());
                    }
                } else if (fec instanceof ClassStructureController) {
                    Object value_id = fec.getModel().getValue(fec.getName() + "_id");
                    if (value_id != null) {
                        attribute.setAttributeValue(value_id.toString());
                    } else {
                        attribute.setAttributeValue(null);
                    }
                } else {
                    if (fec.getModel().getValue(fec.getName()) == null){
                    }else
                        attribute.setAttributeValue(fec.getModel().getValue(fec.getName()).toString());
                }

                attrs.add(attribute);
            }
        }

        statusRequest.setAttributeList(attrs);

        // The current STATUS model value is sent as the request's value; with no model the empty
        // string is sent.
        statusRequest.setAttributeValue(formController.getModel() != null ? String.valueOf(formController.getModel().getValue("STATUS")) : "");
        new ChangeStatusSynonymDomainTask(statusRequest)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds an UpdateRecordRequest from the changed visible fields plus any pending related
     * changes, then sends it. With saveOnly true it saves at once through SaveRecordTask. With
     * false it asks for a memo first and routes through UpdateRecordTask, whose answer may start a
     * chain of transactions.
     */
    private void updateRecord(boolean saveOnly) {

        if (!formController.isValidInput()) {
            formController.showValidationErrors();
            return;
        }

        final UpdateRecordRequest updateRecordRequest = new UpdateRecordRequest();
        updateRecordRequest.setApp(app.getApp());
        updateRecordRequest.setRecordid(recordId);
        updateRecordRequest.setUserid(User.getInstance().getUserid());
        updateRecordRequest.setSessionId(User.getInstance().getSessionId());

        // Final, so the memo dialog's listener, which runs later, can attach the list to the
        // request.
        final List<UpdateRecordRequest.Attribute> attrs = new ArrayList<UpdateRecordRequest.Attribute>();
        for(int i=0; i< formController.getSections().size(); i++) {
            for(int j=0; j< formController.getSections().get(i).getElements().size(); j++) {
                FormElementController fec = formController.getSections().get(i).getElements().get(j);
                CreateAttributesResponse.Attribute att = (CreateAttributesResponse.Attribute) fec.getModel().getValue("create_attribute_" + fec.getName());

                if(att == null)
                    continue;
                /* Skip Hidden Fields */
                if(att.getIsHidden() == 1)
                    continue;
                // Unchanged fields are left out, so the service receives only the edits.
                if(att.getUpdated() == false)
                    continue;

                UpdateRecordRequest.Attribute attribute = new UpdateRecordRequest.Attribute();
                attribute.setAttributeName(att.getAttributeName());
                // The spec flag is sent with each attribute here and in changeStatusUpdateRecord.
                attribute.setSpec(att.getSpec());
                attribute.setDataType(att.getDataType());
                if(fec instanceof DatePickerController) {
                    attribute.setAttributeValue(((DatePickerController) fec).displayedValue());
                }else if (fec instanceof DateTimePickerController) {
                    attribute.setAttributeValue(((DateTimePickerController) fec).displayedValue());
                }else if (fec instanceof TimePickerController) {
                    TimePickerController timePickerController = (TimePickerController)fec;
                    if ("DURATION".equals(attribute.getDataType())) {
                        attribute.setAttributeValue(timePickerController.durationValue() + "");
                    } else {
                        attribute.setAttributeValue(timePickerController.displayedValue());
                    }
                } else if (fec instanceof ClassStructureController) {
                    Object value_id = fec.getModel().getValue(fec.getName() + "_id");
                    if (value_id != null) {
                        attribute.setAttributeValue(value_id.toString());
                    } else {
                        attribute.setAttributeValue(null);
                    }
                } else {
                    if (fec.getModel().getValue(fec.getName()) == null){
                    }else
                        attribute.setAttributeValue(fec.getModel().getValue(fec.getName()).toString());
                }

                attrs.add(attribute);
            }
        }

        // Route path. Tapping submit in the memo dialog stores the text as the last memo, which
        // UpdateRecordTask puts on the request, and only then sends. Dismissing the dialog any
        // other way sends nothing.
        if (false == saveOnly) {
            // Cleared before the dialog opens, so no memo from an earlier attempt stays in the
            // application.
            MaximobileApplication.get().setLastMemo("");
            AlertDialog.Builder builder;
            // From API level LOLLIPOP the dialog uses the Material light alert theme; below it,
            // the default theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle(getString(R.string.note_memo));

            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT
            ));
            input.setSingleLine(false);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setLines(3);
            input.setTextColor(Color.GRAY);
            // The input filter caps the memo at 4000 characters.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});

            builder.setView(input);

            builder.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String memo = input.getText().toString();
                    MaximobileApplication.get().setLastMemo(memo);
                    dialog.dismiss();
                    final ProgressDialog pd = ProgressDialog.show(UpdateRecordActivity.this, getString(R.string.wait), getString(R.string.wait_for_route), true);

                    // Each related change is copied field by field into a DTO for the request. The
                    // change's label is not among the copied fields.
                    updateRecordRequest.setAttributeList(attrs);
                    if (relatedObjectChanges != null)
                    {
                        List<RelatedObjectChangeDto> changeDtos = new ArrayList<>();
                        for (RelatedObjectChange change : relatedObjectChanges)
                        {
                            changeDtos.add(new RelatedObjectChangeDto()
                                    .setAttributeName(change.getAttributeName())
                                    .setAttributeValue(change.getAttributeValue())
                                    .setChildTbAtributeName(change.getChildTbAtributeName())
                                    .setChildTbName(change.getChildTbName())
                                    .setDataType(change.getDataType())
                                    .setInsertSequence(change.getInsertSequence())
                                    .setOperationType(change.getOperationType())
                                    .setRecordid(change.getRecordid())
                                    .setRelation(change.getRelation()));
                        }
                        updateRecordRequest.setRelatedObjectList(changeDtos);
                    }
                    new UpdateRecordTask(updateRecordRequest, pd, null, false)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            builder.show();
        } else {
            // Save path: no memo, and SaveRecordTask, whose answer is judged by SAVE-FINISHED or
            // SAVE-FAILED.
            final ProgressDialog pd = ProgressDialog.show(UpdateRecordActivity.this, getString(R.string.wait), getString(R.string.wait_for_saving), true);

            updateRecordRequest.setAttributeList(attrs);
            if (relatedObjectChanges != null)
            {
                List<RelatedObjectChangeDto> changeDtos = new ArrayList<>();
                for (RelatedObjectChange change : relatedObjectChanges)
                {
                    changeDtos.add(new RelatedObjectChangeDto()
                            .setAttributeName(change.getAttributeName())
                            .setAttributeValue(change.getAttributeValue())
                            .setChildTbAtributeName(change.getChildTbAtributeName())
                            .setChildTbName(change.getChildTbName())
                            .setDataType(change.getDataType())
                            .setInsertSequence(change.getInsertSequence())
                            .setOperationType(change.getOperationType())
                            .setRecordid(change.getRecordid())
                            .setRelation(change.getRelation()));
                }
                updateRecordRequest.setRelatedObjectList(changeDtos);
            }
            new SaveRecordTask(updateRecordRequest, pd, null)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Like updateRecord, this sends the selected status as an added STATUS attribute of type
     * UPPER, flags the request as a status change, and sends the memo through the last memo that
     * UpdateRecordTask puts on the request, as a route does.
     */
    private void changeStatusUpdateRecord(final SynonymDomainResponse.SynonymDomain synonymDomain, String memo) {
        if (!formController.isValidInput()) {
            formController.showValidationErrors();
            return;
        }

        final UpdateRecordRequest updateRecordRequest = new UpdateRecordRequest();
        updateRecordRequest.setApp(app.getApp());
        updateRecordRequest.setRecordid(recordId);
        updateRecordRequest.setUserid(User.getInstance().getUserid());
        updateRecordRequest.setSessionId(User.getInstance().getSessionId());
        MaximobileApplication.get().setLastMemo(memo);
        // Marks the request as a status change. The STATUS attribute added after the loop carries
        // the chosen value.
        updateRecordRequest.setIsChangeStatus(1);

        final List<UpdateRecordRequest.Attribute> attrs = new ArrayList<UpdateRecordRequest.Attribute>();
        for(int i=0; i< formController.getSections().size(); i++) {
            for(int j=0; j< formController.getSections().get(i).getElements().size(); j++) {
                FormElementController fec = formController.getSections().get(i).getElements().get(j);
                CreateAttributesResponse.Attribute att = (CreateAttributesResponse.Attribute) fec.getModel().getValue("create_attribute_" + fec.getName());

                if(att == null)
                    continue;
                /* Skip Hidden Fields */
                if(att.getIsHidden() == 1)
                    continue;
                if(att.getUpdated() == false)
                    continue;

                UpdateRecordRequest.Attribute attribute = new UpdateRecordRequest.Attribute();
                attribute.setAttributeName(att.getAttributeName());
                attribute.setDataType(att.getDataType());
                attribute.setSpec(att.getSpec());
                if(fec instanceof DatePickerController) {
                    attribute.setAttributeValue(((DatePickerController) fec).displayedValue());
                }else if (fec instanceof DateTimePickerController) {
                    attribute.setAttributeValue(((DateTimePickerController) fec).displayedValue());
                }else if (fec instanceof TimePickerController) {
                    TimePickerController timePickerController = (TimePickerController)fec;
                    if ("DURATION".equals(attribute.getDataType())) {
                        attribute.setAttributeValue(timePickerController.durationValue()+"");
                    } else {
                        attribute.setAttributeValue(timePickerController.displayedValue());
                    }
                } else if (fec instanceof ClassStructureController) {
                    Object value_id = fec.getModel().getValue(fec.getName() + "_id");
                    if (value_id != null) {
                        attribute.setAttributeValue(value_id.toString());
                    } else {
                        attribute.setAttributeValue(null);
                    }
                } else {
                    if (fec.getModel().getValue(fec.getName()) == null){
                    }else
                        attribute.setAttributeValue(fec.getModel().getValue(fec.getName()).toString());
                }

                attrs.add(attribute);
            }
        }

        /* Add Status Value Update Here */
        UpdateRecordRequest.Attribute attribute = new UpdateRecordRequest.Attribute();
        attribute.setAttributeName("STATUS");
        attribute.setAttributeValue(synonymDomain.getValue());
        attribute.setDataType("UPPER");

        attrs.add(attribute);

        final ProgressDialog pd = ProgressDialog.show(UpdateRecordActivity.this, getString(R.string.wait), getString(R.string.wait_for_change_status), true);

        updateRecordRequest.setAttributeList(attrs);
        if (relatedObjectChanges != null)
        {
            List<RelatedObjectChangeDto> changeDtos = new ArrayList<>();
            for (RelatedObjectChange change : relatedObjectChanges)
            {
                changeDtos.add(new RelatedObjectChangeDto()
                        .setAttributeName(change.getAttributeName())
                        .setAttributeValue(change.getAttributeValue())
                        .setChildTbAtributeName(change.getChildTbAtributeName())
                        .setChildTbName(change.getChildTbName())
                        .setDataType(change.getDataType())
                        .setInsertSequence(change.getInsertSequence())
                        .setOperationType(change.getOperationType())
                        .setRecordid(change.getRecordid())
                        .setRelation(change.getRelation()));
            }
            updateRecordRequest.setRelatedObjectList(changeDtos);
        }
        // Passing isChangeStatus true makes UpdateRecordTask judge the answer only by
        // CHANGESTATUS-FINISHED.
        new UpdateRecordTask(updateRecordRequest, pd, null, true)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Turns the edits of an rt form into RelatedObjectChange entries of type UPDATE for this
     * record, without calling the service. A field yields a change only when it is visible,
     * flagged updated, and its new value is non-empty and differs from the value its Attribute
     * held at the last sync. With invalid input it shows the validation errors and returns an
     * empty list.
     */
    public ArrayList<RelatedObjectChange> updateRtRecord() {
        ArrayList<RelatedObjectChange> changes = new ArrayList<>();
        if (!formController.isValidInput()) {
            formController.showValidationErrors();
        } else {
            for (int i = 0; i < formController.getSections().size(); i++) {
                for (int j = 0; j < formController.getSections().get(i).getElements().size(); j++) {
                    FormElementController fec = formController.getSections().get(i).getElements().get(j);
                    CreateAttributesResponse.Attribute att = (CreateAttributesResponse.Attribute) fec.getModel().getValue("create_attribute_" + fec.getName());

                    if (att == null)
                        continue;
                    /* Skip Hidden Fields */
                    if (att.getIsHidden() == 1)
                        continue;
                    if (att.getUpdated() == false)
                        continue;

                    UpdateRecordRequest.Attribute attribute = new UpdateRecordRequest.Attribute();
                    attribute.setAttributeName(att.getAttributeName());
                    attribute.setDataType(att.getDataType());
                    if (fec instanceof DatePickerController) {
                        attribute.setAttributeValue(((DatePickerController) fec).displayedValue());
                    } else if (fec instanceof DateTimePickerController) {
                        attribute.setAttributeValue(((DateTimePickerController) fec).displayedValue());
                    } else if (fec instanceof TimePickerController) {
                        TimePickerController timePickerController = (TimePickerController) fec;
                        if ("DURATION".equals(attribute.getDataType())) {
                            attribute.setAttributeValue(timePickerController.durationValue() + "");
                        } else {
                            attribute.setAttributeValue(timePickerController.displayedValue());
                        }
                    } else if (fec instanceof ClassStructureController) {
                        Object value_id = fec.getModel().getValue(fec.getName() + "_id");
                        if (value_id != null) {
                            attribute.setAttributeValue(value_id.toString());
                        } else {
                            attribute.setAttributeValue(null);
                        }
                    } else {
                        // A null model value leaves the value null, as in the other builders.
                        if (fec.getModel().getValue(fec.getName()) != null)
                            attribute.setAttributeValue(fec.getModel().getValue(fec.getName()).toString());
                    }

                    // Example: an Attribute holding OPEN while its field now shows CLOSED gives
                    // one change with the label of that attribute; a field emptied, or set back to
                    // OPEN, gives none.
                    if (!TextUtils.isEmpty(attribute.getAttributeValue()) && !attribute.getAttributeValue().equals(att.getAttributeValue())) {
                        RelatedObjectChange change = new RelatedObjectChange();
                        change.setAttributeName(attribute.getAttributeName());
                        change.setAttributeValue(attribute.getAttributeValue());
                        change.setChildTbAtributeName(childTbAtributeName);
                        change.setChildTbName(rtRouteAttributesRequest.getChildTbName());
                        change.setDataType(att.getDataType());
                        change.setOperationType("UPDATE");
                        change.setRecordid(recordId);
                        change.setRelation(rtRouteAttributesRequest.getRelation());
                        change.setLabel(att.getAttributeLabel());
                        changes.add(change);
                    }
                }
            }
        }
        return changes;
    }

    /**
     * Adds the element for the next attribute, then calls itself for the one after, either
     * directly or from a lookup task's onPostExecute. Elements are therefore added strictly in
     * list order, one at a time. Past the last attribute it finishes the form, and formBuilt keeps
     * that from happening twice.
     */
    private void fillNextElement(FormSectionController formSectionController) {
        try {
            currIndex++;
            // Past the end, related objects and doc slots join the same section, the section is
            // rendered into the layout, and the action buttons are placed below it.
            if (currIndex >= routeAttributeResponse.getAttributeList().size()) {
                if (formBuilt == true)
                    return;

                addRelatedObjectsToFormSection(formSectionController);
                addDocElementsToFormSection(formSectionController);

                formController.addSection(formSectionController);
                ViewGroup vg = findViewById(R.id.update_record_lay);
                formController.addFormElementsToView(vg);
                // An rt form gets an update button that returns its changes to the parent instead
                // of saving.
                if (isRtForm()) {
                    Button updateButton = new Button(this);
                    updateButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goBackToRtRecords(updateRtRecord());
                                }
                            }
                    );
                    updateButton.setBackgroundColor(getResources().getColor(R.color.formgreen));
                    updateButton.setText(getString(R.string.update));
                    updateButton.setTextColor(Color.WHITE);
                    updateButton.setTextSize(20);
                    updateButton.setTypeface(Utils.loadFontTypeface(this, "fonts/Roboto-Light.ttf"));
                    updateButton.setAllCaps(false);

                    vg.addView(updateButton);
                }

                // Top-level forms of status-based or routable apps get a save button. It starts
                // enabled only if a change was already made, here or in the instance that stacked
                // this one.
                if ((Boolean.TRUE.equals(app.getChangeStatusBased()) || Boolean.TRUE.equals(app.getCanRoute())) && ! isRtForm()) {
                    saveBtn = new Button(this);
                    saveBtn.setText(getString(R.string.btn_save));
                    saveBtn.setTextSize(20);
                    saveBtn.setTypeface(Utils.loadFontTypeface(this, "fonts/Roboto-Light.ttf"));
                    saveBtn.setAllCaps(false);

                    if (latestSaveBtnStatus) {
                        saveBtn.setEnabled(true);
                        saveBtn.setBackgroundColor(getResources().getColor(R.color.formgreen));
                        saveBtn.setTextColor(Color.WHITE);
                        saveBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                updateRecord(true);
                            }
                        });
                    } else {
                        saveBtn.setEnabled(false);
                        saveBtn.setBackgroundColor(getResources().getColor(R.color.dividergray));
                        saveBtn.setTextColor(Color.GRAY);
                    }

                    // The save button fills the width and gets a bottom margin of 50 pixels.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(0, 0, 0, 50);

                    saveBtn.setLayoutParams(params);
                    saveBtn.setTag("saveButton");
                    saveBtn.setVisibility(MaximobileApplication.get().getReadOnly() ? View.GONE : View.VISIBLE);

                    vg.addView(saveBtn);
                }

                // Top-level forms then get one more button: change status for status-based apps,
                // or route, which asks for a memo before sending.
                if (!isRtForm()) {
                    if (Boolean.TRUE.equals(app.getChangeStatusBased())) {
                        Button changeStatus = new Button(this);
                        changeStatus.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        getSynonymStatus();
                                    }
                                }
                        );
                        changeStatus.setBackgroundColor(getResources().getColor(R.color.formgreen));
                        changeStatus.setText(getString(R.string.btn_change_status));
                        changeStatus.setTextColor(Color.WHITE);
                        changeStatus.setTextSize(20);
                        changeStatus.setTypeface(Utils.loadFontTypeface(this, "fonts/Roboto-Light.ttf"));
                        changeStatus.setAllCaps(false);
                        changeStatus.setVisibility(MaximobileApplication.get().getReadOnly()  ? View.GONE : View.VISIBLE);

                        vg.addView(changeStatus);
                    } else {
                        Button submit = new Button(this);
                        submit.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        updateRecord(false);
                                    }
                                }
                        );
                        submit.setBackgroundColor(getResources().getColor(R.color.formgreen));
                        submit.setText(getString(R.string.route));
                        submit.setTextColor(Color.WHITE);
                        submit.setTextSize(20);
                        submit.setTypeface(Utils.loadFontTypeface(this, "fonts/Roboto-Light.ttf"));
                        submit.setAllCaps(false);

                        vg.addView(submit);
                        submit.setVisibility(MaximobileApplication.get().getReadOnly() ? View.GONE : View.VISIBLE);
                    }
                }

                // Runs once every element exists. Fields named in the service's clear list are
                // emptied, rt records of cleared relations are dropped, and the Attributes are
                // synced to the displayed values, which also sets the reference values
                // updateRtRecord compares against.
                clearAttributeValues(clearList);
                clearRtValues();
                updateAttributesListValues();
                formBuilt = true;

                /* Hide Progress Dialog */
                hideFormLoadProgressDialog();

                return;
            }
            // currIndex is within the list here, so this is the next attribute to render.
            CreateAttributesResponse.Attribute attribute = routeAttributeResponse.getAttributeList().get(currIndex);

            // An attribute marked SEARCH gets a field that queries as the user types. Any other
            // value, or none, gets a full list.
            boolean isList = true;
            if (attribute.getSearchOrList() != null) {
                if (attribute.getSearchOrList().equals("SEARCH"))
                    isList = false;
            }

            String lookupType = attribute.getLookupType();
            // Class structures are tested before the domain id, so they use ClassStructureTask
            // even when a lookup domain id is set.
            if ("CLASSSTRUCTURE".equals(lookupType)) {
                new ClassStructureTask(formSectionController, attribute, isList)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }

            // Each lookup type goes to a task that adds its element and continues the chain, so
            // this call returns at once. An unknown lookup type is logged and skipped without an
            // element.
            if (attribute.getLookupDomainId() != null) {
                String lookupDomainId = attribute.getLookupDomainId();
                if (lookupType.equals("ALN")) {
                    new AlnDomainTask(lookupDomainId, formSectionController, attribute, isList)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;
                } else if (lookupType.equals("NUMERIC")) {
                    new NumericDomainTask(lookupDomainId, formSectionController, attribute, isList, false)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;
                } else if (lookupType.equals("NUMERICRANGE") || lookupType.equals("NUMRANGE")) {
                    new NumericDomainTask(lookupDomainId, formSectionController, attribute, isList, true)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;
                } else if (lookupType.equals("SYNONYM")) {
                    new SynonymDomainTask(lookupDomainId, formSectionController, attribute, isList)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;
                } else if (lookupType.equals("CROSSOVER") || lookupType.equals("TABLE")) {

                    // Table and crossover lookups need no preload. The TableDomainController
                    // receives a TableDomainRequest together with the filter and lookup fields,
                    // and it is added at once without a task.
                    String fieldname = attribute.getAttributeName();
                    String label = attribute.getAttributeLabel();
                    boolean required = attribute.getIsRequired() == 1;

                    TableDomainRequest tdr = new TableDomainRequest();
                    tdr.setApp(attribute.getApp());
                    tdr.setAttributename(attribute.getAttributeName());
                    tdr.setDomainid(attribute.getLookupDomainId());
                    tdr.setUserid(User.getInstance().getUserid());
                    tdr.setSessionId(User.getInstance().getSessionId());
                    tdr.setLookupFields(new ArrayList<>(attribute.getLookupFields()));
                    // The spec flag is sent to the lookup as 1 or 0.
                    tdr.setSpec(attribute.getSpec() ? 1 : 0);
                    tdr.setFilterValues(new ArrayList<String>());

                    TableDomainController tableController = new TableDomainController(UpdateRecordActivity.this,
                            fieldname,
                            label,
                            required,
                            (readOnly ? !readOnly : attribute.getIsReadonly() == 0),
                            tdr,
                            new ArrayList<>(attribute.getFilterFields()),
                            attribute.getLookupFields(),
                            attribute.getAttributeValue(),
                            !isList,
                            formController,
                            attribute.getIsBarkod());

                    // Search mode also caps the typed input at the attribute's max input size.
                    if (!isList) {
                        tableController.setMaxInputSize(attribute.getMaxInputSize());
                        // Search mode takes a minimum character count when the attribute has one.
                        if (!TextUtils.isEmpty(attribute.getMinSearchCharCount()))
                            tableController.setMinSearchCount(Integer.parseInt(attribute.getMinSearchCharCount()));
                    }

                    // In an rt form the lookup request also carries the parent record, its
                    // attributes, and the table names and relation.
                    if (isRtForm()) {
                        tdr.setParentAttributeList(parentAttributeList);
                        tdr.setParentRecordId(parentRecordId);
                        tdr.setMainTbName(rtRouteAttributesRequest.getMainTbName());
                        tdr.setChildTbName(rtRouteAttributesRequest.getChildTbName());
                        tdr.setRelation(rtRouteAttributesRequest.getRelation());
                    }

                    // Every element stores its Attribute under create_attribute_ plus its name,
                    // which the request builders and isAnyDataSet read back, and its initial value
                    // under the name itself.
                    formController.getModel().setValue("create_attribute_" + attribute.getAttributeName(), attribute);
                    formController.getModel().setValue(fieldname, attribute.getAttributeValue());

                    tableController.setHidden(attribute.getIsHidden() == 1);

                    formSectionController.addElement(tableController);
                    fillNextElement(formSectionController);
                    return;
                }
                Log.i("LOOKUPDOMAINID", lookupType);
                fillNextElement(formSectionController);
                return;
            }

            // An attribute with no data type gets no field, and the chain goes on with the next.
            if (TextUtils.isEmpty(attribute.getDataType())) {
                fillNextElement(formSectionController);
                return;
            }

            String dataType = attribute.getDataType();
            String fieldname = attribute.getAttributeName();
            // A DATE field shows d MMM yyyy in the device locale. A dateRestrict of Before caps
            // the picker at today, and After starts it at today.
            if (dataType.equals("DATE")) {
                String label = attribute.getAttributeLabel();
                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
                DatePickerController datePickerController = new DatePickerController(this,
                        fieldname,
                        label,
                        attribute.getIsRequired() == 1,
                        (readOnly ? !readOnly : attribute.getIsReadonly() == 0),
                        dateFormat);

                if (attribute.getDateRestrict() != null) {
                    if (attribute.getDateRestrict().equals("Before")) {
                        datePickerController.setMaxDate(new Date());
                    } else if (attribute.getDateRestrict().equals("After")) {
                        datePickerController.setMinDate(new Date());
                    }
                }

                formController.getModel().setValue("create_attribute_" + fieldname, attribute);
                // A stored value is first read as epoch milliseconds; text that is not a number
                // goes through the controller's converter for sent date strings. Example: 86400000
                // becomes the date one day after the epoch.
                if (!TextUtils.isEmpty(attribute.getAttributeValue())) {
                    try {
                        Date d = new Date(Long.parseLong(attribute.getAttributeValue()));
                        formController.getModel().setValue(fieldname, d);
                    } catch (NumberFormatException ex) {
                        formController.getModel().setValue(fieldname, DatePickerController.convertSentDateStringToOriginalDateValue(attribute.getAttributeValue()));
                    }
                }

                datePickerController.setHidden(attribute.getIsHidden() == 1);

                formSectionController.addElement(datePickerController);
            } else if (dataType.equals("DATETIME")) {
                String label = attribute.getAttributeLabel();
                boolean required = attribute.getIsRequired() == 1;
                // A DATETIME field works like DATE with hours and minutes added, and its
                // controller is given the support fragment manager.
                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault());
                DateTimePickerController dateTimePickerController = new DateTimePickerController(this,
                        fieldname,
                        label, required,
                        (readOnly ? !readOnly : attribute.getIsReadonly() == 0),
                        dateFormat,
                        getSupportFragmentManager());

                if (attribute.getDateRestrict() != null) {
                    if (attribute.getDateRestrict().equals("Before")) {
                        dateTimePickerController.setMaxDate(new Date());
                    } else if (attribute.getDateRestrict().equals("After")) {
                        dateTimePickerController.setMinDate(new Date());
                    }
                }

                formController.getModel().setValue("create_attribute_" + fieldname, attribute);
                if (!TextUtils.isEmpty(attribute.getAttributeValue())) {
                    try {
                        Date d = new Date(Long.parseLong(attribute.getAttributeValue()));
                        formController.getModel().setValue(fieldname, d);
                    } catch (NumberFormatException ex) {
                        formController.getModel().setValue(fieldname, DateTimePickerController.convertSentDateStringToOriginalDateValue(attribute.getAttributeValue()));
                    }
                }
                dateTimePickerController.setHidden(attribute.getIsHidden() == 1);

                formSectionController.addElement(dateTimePickerController);

            } else if (dataType.equals("TIME")) {
                String label = attribute.getAttributeLabel();
                boolean required = attribute.getIsRequired() == 1;
                // TIME uses the 24-hour HH:mm pattern, and a stored value is read the same way as
                // for dates.
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                TimePickerController timePickerController = new TimePickerController(this,
                        fieldname,
                        label,
                        required,
                        (readOnly ? !readOnly : attribute.getIsReadonly() == 0),
                        dateFormat);

                formController.getModel().setValue("create_attribute_" + fieldname, attribute);
                if (!TextUtils.isEmpty(attribute.getAttributeValue())) {
                    try {
                        Date d = new Date(Long.parseLong(attribute.getAttributeValue()));
                        formController.getModel().setValue(fieldname, d);
                    } catch (NumberFormatException ex) {
                        formController.getModel().setValue(fieldname, TimePickerController.convertSentDateStringToOriginalDateValue(attribute.getAttributeValue()));
                    }
                }

                timePickerController.setHidden(attribute.getIsHidden() == 1);

                formSectionController.addElement(timePickerController);
            } else if (dataType.equals("DURATION")) {
                String label = attribute.getAttributeLabel();
                boolean required = attribute.getIsRequired() == 1;

                TimePickerController timePickerController;
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

                timePickerController = new TimePickerController(this,
                        fieldname,
                        label,
                        required,
                        (readOnly ? !readOnly : attribute.getIsReadonly() == 0),
                        dateFormat);

                formController.getModel().setValue("create_attribute_" + fieldname, attribute);
                if (TextUtils.isEmpty(attribute.getAttributeValue())) {
                } else {
                    try {
                        // value is a fraction of a day
                        double totalMinutes = Double.parseDouble(attribute.getAttributeValue());
                        // Example: 0.0625 of a day times 1440 is 90 minutes, so hour is 1 and
                        // minute is 30, parsed from 1:30. Fractions are cut to whole minutes, and
                        // text that is not a number leaves the field empty.
                        totalMinutes = totalMinutes * 60 * 24;
                        int hour = (int) (totalMinutes / 60.00);
                        int minute = (int) (totalMinutes - (hour * 60));
                        try {
                            Date d = dateFormat.parse(hour + ":" + minute);
                            formController.getModel().setValue(fieldname, d);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } catch (NumberFormatException exception) {
                        Log.i("ROUTE ACTIVITY", "Not double parseable string");
                    }

                }


                timePickerController.setHidden(attribute.getIsHidden() == 1);

                formSectionController.addElement(timePickerController);
            } else if (dataType.equals("YORN")) {
                String label = attribute.getAttributeLabel();
                boolean required = attribute.getIsRequired() == 1;
                SwitchController switchElement = new SwitchController(this,
                        fieldname,
                        label,
                        required,
                        (readOnly ? !readOnly : attribute.getIsReadonly() == 0),
                        attribute.getAttributeValue());

                formController.getModel().setValue("create_attribute_" + fieldname, attribute);

                switchElement.setHidden(attribute.getIsHidden() == 1);

                formSectionController.addElement(switchElement);

            } else {
                String label = attribute.getAttributeLabel();
                boolean required = attribute.getIsRequired() == 1;

                // The data type picks the keyboard. ALN and the long text types allow several
                // lines, UPPER capitalises every character, AMOUNT, FLOAT and DECIMAL allow a sign
                // and a decimal point, and INTEGER and SMALLINT allow a sign only. LOWER passes
                // -100 to the controller, and any other type passes 0.
                int inputType = 0;
                int scale = attribute.getScale();
                if (dataType.equals("ALN")) {
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                } else if (dataType.equals("UPPER")) {
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                } else if (dataType.equals("LOWER")) {
                    inputType = -100;
                } else if (dataType.equals("AMOUNT") || dataType.equals("FLOAT") || dataType.equals("DECIMAL")) {
                    inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
                } else if (dataType.equals("INTEGER") || dataType.equals("SMALLINT")) {
                    inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                } else if (dataType.equals("LONGALN") || dataType.equals("BLOB") || dataType.equals("CLOB")) {
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                }

                EditTextController editTextController;
                String value = attribute.getAttributeValue();
                // An empty value uses the constructor with no initial value; otherwise the value
                // is passed in. Both receive the max input size and the scale.
                if (TextUtils.isEmpty(value)) {
                    editTextController = new EditTextController(this,
                            fieldname,
                            label,
                            null,
                            required,
                            (readOnly ? !readOnly : attribute.getIsReadonly() == 0),
                            inputType,
                            attribute.getMaxInputSize(), scale);
                } else {
                    editTextController = new EditTextController(this,
                            fieldname,
                            label,
                            required,
                            (readOnly ? !readOnly : attribute.getIsReadonly() == 0),
                            inputType,
                            attribute.getAttributeValue(),
                            null, attribute.getMaxInputSize(), scale);
                }

                formController.getModel().setValue("create_attribute_" + fieldname, attribute);

                // The model gets a value only when there is one, so an empty attribute leaves no
                // model entry.
                if (!TextUtils.isEmpty(attribute.getAttributeValue())) {
                    formController.getModel().setValue(fieldname, attribute.getAttributeValue());
                }

                editTextController.setHidden(attribute.getIsHidden() == 1);
                formSectionController.addElement(editTextController);
            }

            fillNextElement(formSectionController);
        } catch (Exception e){
            Log.e("FORM_EXCEPTION", "exception occured", e);
        }
    }

    /**
     * Adds one doc slot for each document type of the app to a top-level form, registering it in
     * docSelectionControllers under its doc name. In update mode, fillDocPaths(doc) also writes
     * that slot's file count into the model. The text given to each slot is the show label in
     * read-only mode and empty otherwise.
     */
    private void addDocElementsToFormSection(FormSectionController formSectionController) {
        if (!Utils.isNotEmpty(app.getDocs()) || isRtForm()) {
            return;
        }
        for (final Doc doc : app.getDocs()) {
            String text;
            if (isUpdateForm) {
                text = fillDocPaths(doc);
            }
            text = MaximobileApplication.get().getReadOnly() ? getString(R.string.btn_show) : "";
            DocSelectionController docSelectionController = new DocSelectionController(this, doc.getDocName(), doc.getDocName(), false, true, (DocChooseModel) doc, text, MaximobileApplication.get().getReadOnly(), false);
            docSelectionControllers.put(doc.getDocName(), docSelectionController);
            formSectionController.addElement(docSelectionController);
        }
    }

    /**
     * Adds a field for each related object whose canCreate is 1, passing it the record, the
     * parent, the attribute name and the full attribute list. Objects whose canCreate is null or
     * any other value get none. They appear in the sequence order sorted in when the answer
     * arrived.
     */
    private void addRelatedObjectsToFormSection(FormSectionController formSectionController) {
        List<RelatedObject> relatedObjects = routeAttributeResponse.getRelatedObjectList();
        if (relatedObjects == null) {
            return;
        }
        for (RelatedObject relatedObject : relatedObjects) {
            if (relatedObject.getCanCreate() == null) continue;
            if (relatedObject.getCanCreate() != 1) continue;

            final RelatedObjectController relatedObjectController = new RelatedObjectController(
                    this,
                    relatedObject.getLabel(),
                    relatedObject.getLabel(),
                    false,
                    true,
                    relatedObject,
                    recordId,
                    attributeName,
                    app,
                    routeAttributeResponse.getAttributeList(),
                    parentRecordId);
            formSectionController.addElement(relatedObjectController);
        }
    }

    /**
     * Builds the form after a fresh load. With no response, or an empty attribute list, it shows
     * the no-attribute message, and tapping OK leaves through goBack. Otherwise it starts the
     * element chain.
     */
    private void createUpdateForm(RouteAttributeResponse attributeResponse) {
        reflectLocalRtChangesOverServiceResponse();
        if (attributeResponse == null || !Utils.isNotEmpty(attributeResponse.getAttributeList())) {
            DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    goBack();
                }
            };
            Utils.createAlertDialog(this, getString(R.string.info), getString(R.string.noattribute), ok).show();
        } else {
            // A new FormController is made for each build, and the shared change listener is
            // attached before any element is added.
            this.formController = new FormController(this);
            formController.setFormChangedListener(mFormChangedListener);

            // A single section, titled with the record id, holds every element, related object and
            // doc slot.
            FormSectionController formSectionController = new FormSectionController(this, getString(R.string.record_id) + " #" + recordId);
            fillNextElement(formSectionController);
        }
    }

    /**
     * Builds the form after a recalculation. It puts related objects in sequence order, restores
     * the previous instance's update flags, and copies the answer into a RouteAttributeResponse so
     * fillNextElement reads it the same way as a fresh load. It then reapplies local rt edits,
     * drops related changes that are no longer allowed, and starts the chain.
     */
    private void updateForm(UpdateAttributeResponse updateAttributeResponse) {

        if (updateAttributeResponse != null) {
            // Related objects are sorted by sequence, so their fields appear in that order.
            if (updateAttributeResponse.getRelatedObjectList() != null)
                Collections.sort(updateAttributeResponse.getRelatedObjectList(), new Comparator<RelatedObject>() {
                    @Override
                    public int compare(RelatedObject o1, RelatedObject o2) {
                        return o1.getSequence().compareTo(o2.getSequence());
                    }
                });

            /* Fill Updated Attributes with Outer Update Flag List */
            setAttributeListUpdateFlagsAfterUpdate(updateAttributeResponse.getAttributeList());
            routeAttributeResponse = new RouteAttributeResponse();
            routeAttributeResponse.setAttributeList(updateAttributeResponse.getAttributeList());
            routeAttributeResponse.setSessionId(updateAttributeResponse.getSessionId());
            routeAttributeResponse.setAppName(updateAttributeResponse.getAppName());
            routeAttributeResponse.setRelatedObjectList(updateAttributeResponse.getRelatedObjectList());
            routeAttributeResponse.setAccountStatus(updateAttributeResponse.getAccountStatus());
            routeAttributeResponse.setResponseCode(updateAttributeResponse.getResponseCode());
            routeAttributeResponse.setResponseExplanation(updateAttributeResponse.getResponseExplanation());
            routeAttributeResponse.setResponseMessage(updateAttributeResponse.getResponseMessage());
            routeAttributeResponse.setVersion(updateAttributeResponse.getVersion());
            // Applied after the copy, so local rt edits override the recalculated values.
            reflectLocalRtChangesOverServiceResponse();
            this.formController = new FormController(this);
            formController.setFormChangedListener(mFormChangedListener);

            // Kept for the end of the chain, where the listed fields and relations are cleared
            // once every element exists.
            clearList = updateAttributeResponse.getClearList();
            clearRtList = updateAttributeResponse.getClearRtList();

            // Prunes the pending related changes before any save can send them.
            evalRelatedObjectsList(updateAttributeResponse.getRelatedObjectList());

            FormSectionController formSectionController = new FormSectionController(this, getString(R.string.record_id) + " #" + recordId);
            fillNextElement(formSectionController);
        }

    }

    /**
     * Only names present in the map change; other attributes keep the flag the service sent.
     */
    private void setAttributeListUpdateFlagsAfterUpdate(List<CreateAttributesResponse.Attribute> attrList) {
        for (CreateAttributesResponse.Attribute att : attrList) {
            if (updateAttributeMap.containsKey(att.getAttributeName())) {
                att.setUpdated(updateAttributeMap.get(att.getAttributeName()));
            }
        }
    }

    /**
     * Sets each named field to null in the model, then refreshes the elements so they show the
     * empty value. A null list does nothing.
     */
    private void clearAttributeValues(List<String> clearList) {
        if (clearList == null) {
            return;
        }
        for (String fieldName : clearList) {
            formController.getModel().setValue(fieldName, null);
        }
        formController.refreshElements();
    }

    /**
     * Removes from the session's rt caches every change and local record whose relation is in
     * clearRtList. Matches are gathered first and removed afterwards, because removing from a list
     * while a for-each loop walks it throws ConcurrentModificationException.
     */
    private void clearRtValues() {
        if (clearRtList == null || clearRtList.size() == 0) {
            return;
        }
        List<RelatedObjectChange> changesToRemove = new ArrayList<>();

        List<RecordListResponse.Record> recordsToRemove = new ArrayList<>();
        for (String relation : clearRtList) {
            if (User.getInstance().getCurrRtRelatedObjectChangesOverServiceRecords() != null)
                for (RelatedObjectChange relatedObjectChange : User.getInstance().getCurrRtRelatedObjectChangesOverServiceRecords()) {
                    if (relatedObjectChange.getRelation().equals(relation)) {
                        changesToRemove.add(relatedObjectChange);
                    }
                }

            if (User.getInstance().getCurrRtLocalRecords() != null)
                for (RecordListResponse.Record record : User.getInstance().getCurrRtLocalRecords()) {
                    if (record.getRelation().equals(relation)) {
                        recordsToRemove.add(record);
                    }
                }

        }

        for (RelatedObjectChange relatedObjectChange : changesToRemove) {
            User.getInstance().getCurrRtRelatedObjectChangesOverServiceRecords().remove(relatedObjectChange);
        }

        for (RecordListResponse.Record record : recordsToRemove) {
            User.getInstance().getCurrRtLocalRecords().remove(record);
        }
    }

    /**
     * Drops pending related changes that the recalculated answer no longer allows. All changes of
     * a relation whose canCreate is 0 go, and only the INSERT changes of one with canCreate 1 and
     * canInsert 0. Removal is done after the scan, for the same reason as in clearRtValues.
     */
    private void evalRelatedObjectsList(List<RelatedObject> relatedObjectList) {
        if (relatedObjectList == null) {
            return;
        }
        List<RelatedObjectChange> removeList = new ArrayList<>();
        for (RelatedObject relatedObject : relatedObjectList) {
            if (relatedObject.getCanCreate() == 0) {// no create: drop all changes of this relation
                if (relatedObjectChanges != null)
                    for (RelatedObjectChange relatedObjectChange : relatedObjectChanges) {
                        if (relatedObjectChange.getRelation().equals(relatedObject.getRelation())) {
                            removeList.add(relatedObjectChange);
                        }
                    }
            } else if (relatedObject.getCanCreate() == 1 && relatedObject.getCanInsert() == 0) { // no insert: drop inserted rows
                if (relatedObjectChanges != null)
                    for (RelatedObjectChange relatedObjectChange : relatedObjectChanges) {
                        if (relatedObjectChange.getRelation().equals(relatedObject.getRelation())
                                && "INSERT".equals(relatedObjectChange.getOperationType())) {
                            removeList.add(relatedObjectChange);
                        }
                    }
            }
        }

        for (RelatedObjectChange relatedObjectChange : removeList) {
            relatedObjectChanges.remove(relatedObjectChange);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // DOCCHOOSE_REQUEST and DOCSHOW_REQUEST both return a document selection and are handled
        // the same way.
        if(requestCode == DocSelectionController.DOCCHOOSE_REQUEST){
            if(resultCode == RESULT_OK){
                fillDocPaths(data);
            }
        }else if (requestCode == DocSelectionController.DOCSHOW_REQUEST) {
            if (resultCode == RESULT_OK) {
                fillDocPaths(data);
            }
        } else if (requestCode == RelatedObjectController.RELATEDOBJECTSKEY) {
            // A related object screen returned its changes. A non-empty list enables the save
            // button, and the list joins the changes already pending, so repeated visits add up.
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<RelatedObjectChange> allChanges = (ArrayList<RelatedObjectChange>) data.getSerializableExtra("RELATEDCHANGES");
                if (allChanges != null) {
                    // Only top-level forms of status-based or routable apps have a save button.
                    if ( allChanges.size() > 0 && saveBtn != null) {
                        saveBtn.setVisibility(MaximobileApplication.get().getReadOnly() ? View.GONE : View.VISIBLE);
                        saveBtn.setBackgroundColor(getResources().getColor(R.color.formgreen));
                        saveBtn.setTextColor(Color.WHITE);
                        saveBtn.setEnabled(true);
                        saveBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                updateRecord(true);
                            }
                        });
                    }

                    // The first result becomes the list itself; later ones are appended to it.
                    if (relatedObjectChanges == null) {
                        this.relatedObjectChanges = allChanges;
                    } else {
                        this.relatedObjectChanges.addAll(allChanges);
                    }
                }
            }
        }
        else if (requestCode == IntentIntegrator.REQUEST_CODE)
        {
            // barcode scan result
            if (resultCode == RESULT_OK) {
                // A scan result is handed to TableDomainController, then the session's barcode
                // element name is cleared.
                String contents = data.getStringExtra("SCAN_RESULT");
                TableDomainController.activityResult(data);
                User.getInstance().setCurrBarcodeElementName(null);
            }
        }
        else if (requestCode == REQUEST_UPDATE) {
            // The stacked recalculated form has finished. Its result data is passed on unchanged
            // and this instance finishes as well.
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /**
     * Handles a doc chooser result. Each chosen file's path is added to imagePaths unless it is
     * already there, and the slot of the doc being chosen, held in the session, gets the documents
     * and a file-count label. The count is this result's files plus the application's already
     * attached count; for example, two chosen with three attached gives 5 followed by the files
     * string. The choosing doc is cleared at the end.
     */
    private void fillDocPaths(Intent data) {

        ArrayList<DocChooseModel> documents = (ArrayList<DocChooseModel>) data.getSerializableExtra("doclist");

        for (DocChooseModel document : documents) {
            // A path already listed is not added twice, so choosing the same file again does not
            // upload it twice.
            if (!imagePaths.contains(document.getFile().toString()))
                imagePaths.add(document.getFile().toString());
        }

        // With no doc being chosen in the session, only the paths are recorded.
        Doc doc = User.getInstance().getChoosingDoc();
        if (doc == null) {
            return;
        }
        docSelectionControllers.get(doc.getDocName()).updateAttachmentList(documents);

        if (Utils.isNotEmpty(imagePaths)) {
            int fileCount = (documents.size() + MaximobileApplication.get().getAlreadyAttachedCount());
            formController.getModel().setValue(doc.getDocName(), "" + fileCount + " " + getString(R.string.files));
            for (int i = 0; i < documents.size(); i++) {
                pathDocMap.put(documents.get(i).getFile().toString(), doc);
            }
        } else {
            // With no pending paths, the label falls back to the already attached count, or to
            // null when that count is 0.
            if (MaximobileApplication.get().getAlreadyAttachedCount() == 0) {
                formController.getModel().setValue(doc.getDocName(), null);
            } else {
                int fileCount = MaximobileApplication.get().getAlreadyAttachedCount();
                formController.getModel().setValue(doc.getDocName(), fileCount + " " + getString(R.string.files));
            }
        }
        User.getInstance().setChoosingDoc(null);
    }

    /**
     * Returns the label for a doc slot and, when the count is not zero, also stores it in the
     * model under the doc name. The count is the pending paths mapped to this doc's name plus the
     * already attached count. Example: paths a, b and c mapped to Photos, Photos and Forms, with
     * one attached, give 3 for Photos. Paths without a mapping are skipped, and a zero count
     * returns the add label.
     */
    private String fillDocPaths(Doc doc) {
        /* If No docs uploaded set add button value */
        if (imagePaths == null)
            return getString(R.string.add);

        /* How many files uploaded for this doc */
        int quantity = 0;
        for (String path : imagePaths) {
            Doc relatedDoc = pathDocMap.get(path);
            if (relatedDoc == null)
                continue;

            if (doc.getDocName().equals(relatedDoc.getDocName())) {
                quantity++;
            }
        }
        quantity += MaximobileApplication.get().getAlreadyAttachedCount();
        if (quantity != 0) {
            String text = quantity + " " + getString(R.string.files);
            formController.getModel().setValue(doc.getDocName(), text);
            return text;
        }

        return getString(R.string.add);
    }

    /*
    Create Class Structure Tree View
     */
    class ClassStructureTask extends AsyncTask<Void, Void, ClassStructureResponse> {

        /**
         * Builds the element for a CLASSSTRUCTURE attribute in the given section, in list or
         * search mode, then continues the chain.
         */
        FormSectionController section;
        CreateAttributesResponse.Attribute attribute;
        boolean isList;

        public ClassStructureTask(FormSectionController section, CreateAttributesResponse.Attribute attribute, boolean isList) {
            this.section = section;
            this.attribute = attribute;
            this.isList = isList;
        }

        @Override
        protected ClassStructureResponse doInBackground(Void... params) {
            // Search mode skips the fetch, and onPostExecute then receives an empty response, from
            // which it builds the search field.
            if (!isList) {
                return new ClassStructureResponse();
            }

            // List mode fetches the class structures for the attribute, sent with no parent class
            // structure id.
            try {
                ArrayList<CreateAttributesResponse.Attribute> attributes = new ArrayList<>();

                // For the CLASSSTRUCTUREID attribute, a copy is sent whose value is the
                // classstructure id as text, while the form's own Attribute keeps its value. Other
                // attributes are sent as they are.
                if ("CLASSSTRUCTUREID".equals(attribute.getAttributeName())) {
                    CreateAttributesResponse.Attribute attr = new CreateAttributesResponse.Attribute();
                    attr.setApp(attribute.getApp());
                    attr.setAttributeId(attribute.getAttributeId());
                    attr.setAttributeLabel(attribute.getAttributeLabel());
                    attr.setAttributeName(attribute.getAttributeName());
                    attr.setAttributeValue(String.valueOf(attribute.getClassstructureid()));
                    attr.setDataType(attribute.getDataType());
                    attr.setDateRestrict(attribute.getDateRestrict());
                    if (attribute.getFilterFields() != null) {
                        if (attribute.getFilterFields() != null)
                            attr.setFilterFields(new ArrayList<>(attribute.getFilterFields()));
                    }
                    attr.setHasAffect(attribute.getHasAffect());
                    attr.setIsActive(attribute.getIsActive());
                    attr.setIsBarkod(attribute.getIsBarkod());
                    attr.setIsHidden(attribute.getIsHidden());
                    attr.setIsReadonly(attribute.getIsReadonly());
                    attr.setIsRequired(attribute.getIsRequired());
                    attr.setLastModifiedDate(attribute.getLastModifiedDate());
                    attr.setLookupDomainId(attribute.getLookupDomainId());
                    if (attribute.getLookupFields() != null) {
                        if (attribute.getLookupFields() != null)
                            attr.setLookupFields(new ArrayList<>(attribute.getLookupFields()));
                    }
                    attr.setLookupType(attribute.getLookupType());
                    attr.setMainTbName(attribute.getMainTbName());
                    attr.setMaxInputSize(attribute.getMaxInputSize());
                    attr.setMinSearchCharCount(attribute.getMinSearchCharCount());
                    attr.setScale(attribute.getScale());
                    attr.setSearchOrList(attribute.getSearchOrList());
                    attr.setSequence(attribute.getSequence());
                    attr.setUpdated(attribute.getUpdated());
                    attr.setSpec(attribute.getSpec());
                    attr.setClassstructureid(attribute.getClassstructureid());
                    attributes.add(attr);
                } else {
                    attributes.add(attribute);
                }
                ClassStructureRequest request = new ClassStructureRequest();
                request.setApp(app.getApp());
                request.setAttributeList(attributes);
                request.setParentClassstructureId(null);
                request.setSessionId(User.getInstance().getSessionId());

                return WSHelper.getInstance().classStructures(request);
            } catch (WSHelper.AuthException e) {
                ClassStructureResponse rsp = new ClassStructureResponse();
                rsp.setResponseCode("401");
                return rsp;
            }
        }

        /**
         * Both arms of the 401 test build the same way. Search mode adds an autocomplete field
         * that loads class structure ids as the user searches. List mode adds a
         * ClassStructureController only for response code 2000, and a missing code shows the
         * no-classstructure message unless the app is status-based. Every path continues the
         * chain.
         */
        @Override
        protected void onPostExecute(ClassStructureResponse classStructureResponse) {

            // A null response skips building the element and only continues the chain.
            if (classStructureResponse != null) {
                if ("401".equals(classStructureResponse.getResponseCode())) {
                    if (!isList) {
                        // The search field's name is classstructure_ plus the attribute value,
                        // while the list field's name uses the classstructure id. The model holds
                        // the description under the name and the id under name_id, as
                        // updateAttributesListValues expects.
                        String fieldname = "classstructure_" + attribute.getAttributeValue();
                        AutoCompleteSearchableSelectionController.ServiceLoadTask.TaskFunction taskFunction = new AutoCompleteSearchableSelectionController.ServiceLoadTask.TaskFunction() {
                            @Override
                            public List<String> doItOnBackground() {
                                try {
                                    ArrayList<CreateAttributesResponse.Attribute> attributes = new ArrayList<>();

                                    if ("CLASSSTRUCTUREID".equals(attribute.getAttributeName())) {
                                        CreateAttributesResponse.Attribute attr = new CreateAttributesResponse.Attribute();
                                        attr.setApp(attribute.getApp());
                                        attr.setAttributeId(attribute.getAttributeId());
                                        attr.setAttributeLabel(attribute.getAttributeLabel());
                                        attr.setAttributeName(attribute.getAttributeName());
                                        attr.setAttributeValue(String.valueOf(attribute.getClassstructureid()));
                                        attr.setDataType(attribute.getDataType());
                                        attr.setDateRestrict(attribute.getDateRestrict());
                                        if (attribute.getFilterFields() != null) {
                                            attr.setFilterFields(new ArrayList<>(attribute.getFilterFields()));
                                        }
                                        attr.setHasAffect(attribute.getHasAffect());
                                        attr.setIsActive(attribute.getIsActive());
                                        attr.setIsBarkod(attribute.getIsBarkod());
                                        attr.setIsHidden(attribute.getIsHidden());
                                        attr.setIsReadonly(attribute.getIsReadonly());
                                        attr.setIsRequired(attribute.getIsRequired());
                                        attr.setLastModifiedDate(attribute.getLastModifiedDate());
                                        attr.setLookupDomainId(attribute.getLookupDomainId());
                                        if (attribute.getLookupFields() != null) {
                                            attr.setLookupFields(new ArrayList<>(attribute.getLookupFields()));
                                        }
                                        attr.setLookupType(attribute.getLookupType());
                                        attr.setMainTbName(attribute.getMainTbName());
                                        attr.setMaxInputSize(attribute.getMaxInputSize());
                                        attr.setMinSearchCharCount(attribute.getMinSearchCharCount());
                                        attr.setScale(attribute.getScale());
                                        attr.setSearchOrList(attribute.getSearchOrList());
                                        attr.setSequence(attribute.getSequence());
                                        attr.setUpdated(attribute.getUpdated());
                                        attr.setSpec(attribute.getSpec());
                                        attr.setClassstructureid(attribute.getClassstructureid());
                                        attributes.add(attr);
                                    } else {
                                        attributes.add(attribute);
                                    }
                                    ClassStructureRequest request = new ClassStructureRequest();
                                    request.setApp(app.getApp());
                                    request.setAttributeList(attributes);
                                    request.setParentClassstructureId(null);
                                    request.setSessionId(User.getInstance().getSessionId());

                                    ClassStructureResponse classStructureResponse = WSHelper.getInstance().classStructures(request);
                                    List<String> values = new ArrayList<>();
                                    for (ClassStructureResponse.ClassItem item : classStructureResponse.getClassItemList())
                                        values.add(item.getClassstructureid());

                                    return values;
                                } catch (WSHelper.AuthException e) {
                                    return new ArrayList<>();
                                }
                            }
                        };
                        AutoCompleteSearchableSelectionController autoController = new AutoCompleteSearchableSelectionController(UpdateRecordActivity.this, fieldname, attribute.getAttributeLabel(), attribute.getIsRequired() == 1,
                                (readOnly ? !readOnly : attribute.getIsReadonly() == 0), getString(R.string.select), taskFunction);
                        formController.getModel().setValue("create_attribute_" + fieldname, attribute);
                        formController.getModel().setValue(fieldname, attribute.getAttributeValue());
                        formController.getModel().setValue(fieldname + "_id", attribute.getClassstructureid());
                        autoController.setHidden(attribute.getIsHidden() == 1);

                        section.addElement(autoController);
                    } else {
                        if (classStructureResponse.getResponseCode() != null) {
                            if ("2000".equals(classStructureResponse.getResponseCode())) {
                                // The list field is given the app name, the current description
                                // and the Attribute, along with its list mode.
                                String fieldname = "classstructure_" + attribute.getClassstructureid();
                                ClassStructureController controller = new ClassStructureController(
                                        UpdateRecordActivity.this,
                                        fieldname,
                                        attribute.getAttributeLabel(), attribute.getIsRequired() == 1,
                                        (readOnly ? !readOnly : attribute.getIsReadonly() == 0),
                                        app.getApp(),
                                        attribute.getAttributeValue(),
                                        attribute,
                                        isList
                                );
                                formController.getModel().setValue("create_attribute_" + fieldname, attribute);
                                formController.getModel().setValue(fieldname, attribute.getAttributeValue());
                                formController.getModel().setValue(fieldname + "_id", attribute.getClassstructureid());
                                controller.setHidden(attribute.getIsHidden() == 1);

                                section.addElement(controller);
                            }
                        } else {
                            // Status-based apps get no message when no class structure item is
                            // available.
                            if (!Boolean.TRUE.equals(MaximobileApplication.get().getCurrentApp().getChangeStatusBased())) {
                                Utils.createAlertDialog(UpdateRecordActivity.this, getString(R.string.info), getString(R.string.no_classstructure_item), null).show();
                            }
                        }
                    }
                    fillNextElement(section);
                } else {
                    if (!isList) {
                        String fieldName = "classstructure_" + attribute.getAttributeValue();
                        AutoCompleteSearchableSelectionController.ServiceLoadTask.TaskFunction taskFunction = new AutoCompleteSearchableSelectionController.ServiceLoadTask.TaskFunction() {
                            @Override
                            public List<String> doItOnBackground() {
                                try {
                                    ArrayList<CreateAttributesResponse.Attribute> attributes = new ArrayList<>();

                                    if ("CLASSSTRUCTUREID".equals(attribute.getAttributeName())) {
                                        CreateAttributesResponse.Attribute attr = new CreateAttributesResponse.Attribute();
                                        attr.setApp(attribute.getApp());
                                        attr.setAttributeId(attribute.getAttributeId());
                                        attr.setAttributeLabel(attribute.getAttributeLabel());
                                        attr.setAttributeName(attribute.getAttributeName());
                                        attr.setAttributeValue(String.valueOf(attribute.getClassstructureid()));
                                        attr.setDataType(attribute.getDataType());
                                        attr.setDateRestrict(attribute.getDateRestrict());
                                        if (attribute.getFilterFields() != null) {
                                            attr.setFilterFields(new ArrayList<>(attribute.getFilterFields()));
                                        }
                                        attr.setHasAffect(attribute.getHasAffect());
                                        attr.setIsActive(attribute.getIsActive());
                                        attr.setIsBarkod(attribute.getIsBarkod());
                                        attr.setIsHidden(attribute.getIsHidden());
                                        attr.setIsReadonly(attribute.getIsReadonly());
                                        attr.setIsRequired(attribute.getIsRequired());
                                        attr.setLastModifiedDate(attribute.getLastModifiedDate());
                                        attr.setLookupDomainId(attribute.getLookupDomainId());
                                        if (attribute.getLookupFields() != null) {
                                            attr.setLookupFields(new ArrayList<>(attribute.getLookupFields()));
                                        }
                                        attr.setLookupType(attribute.getLookupType());
                                        attr.setMainTbName(attribute.getMainTbName());
                                        attr.setMaxInputSize(attribute.getMaxInputSize());
                                        attr.setMinSearchCharCount(attribute.getMinSearchCharCount());
                                        attr.setScale(attribute.getScale());
                                        attr.setSearchOrList(attribute.getSearchOrList());
                                        attr.setSequence(attribute.getSequence());
                                        attr.setUpdated(attribute.getUpdated());
                                        attr.setSpec(attribute.getSpec());
                                        attr.setClassstructureid(attribute.getClassstructureid());
                                        attributes.add(attr);
                                    } else {
                                        attributes.add(attribute);
                                    }
                                    ClassStructureRequest request = new ClassStructureRequest();
                                    request.setApp(app.getApp());
                                    request.setAttributeList(attributes);
                                    request.setParentClassstructureId(null);
                                    request.setSessionId(User.getInstance().getSessionId());

                                    ClassStructureResponse classStructureResponse = WSHelper.getInstance().classStructures(request);
                                    List<String> values = new ArrayList<>();
                                    for (ClassStructureResponse.ClassItem item : classStructureResponse.getClassItemList())
                                        values.add(item.getClassstructureid());

                                    return values;
                                } catch (WSHelper.AuthException e) {
                                    return new ArrayList<>();
                                }
                            }
                        };
                        AutoCompleteSearchableSelectionController autoController = new AutoCompleteSearchableSelectionController(UpdateRecordActivity.this, fieldName, attribute.getAttributeLabel(), attribute.getIsRequired() == 1,
                                (readOnly ? !readOnly : attribute.getIsReadonly() == 0), getString(R.string.select), taskFunction);
                        formController.getModel().setValue("create_attribute_" + fieldName, attribute);
                        formController.getModel().setValue(fieldName, attribute.getAttributeValue());
                        formController.getModel().setValue(fieldName + "_id", attribute.getClassstructureid());
                        autoController.setHidden(attribute.getIsHidden() == 1);

                        section.addElement(autoController);
                    } else {
                        if (classStructureResponse.getResponseCode() != null) {
                            if ("2000".equals(classStructureResponse.getResponseCode())) {
                                String fieldName = "classstructure_" + attribute.getClassstructureid();
                                ClassStructureController controller = new ClassStructureController(
                                        UpdateRecordActivity.this,
                                        fieldName,
                                        attribute.getAttributeLabel(), attribute.getIsRequired() == 1,
                                        (readOnly ? !readOnly : attribute.getIsReadonly() == 0),
                                        app.getApp(),
                                        attribute.getAttributeValue(),
                                        attribute,
                                        isList
                                );
                                formController.getModel().setValue("create_attribute_" + fieldName, attribute);
                                formController.getModel().setValue(fieldName, attribute.getAttributeValue());
                                formController.getModel().setValue(fieldName + "_id", attribute.getClassstructureid());
                                controller.setHidden(attribute.getIsHidden() == 1);

                                section.addElement(controller);
                            }
                        } else {
                            if (!Boolean.TRUE.equals(MaximobileApplication.get().getCurrentApp().getChangeStatusBased())) {
                                Utils.createAlertDialog(UpdateRecordActivity.this, getString(R.string.info), getString(R.string.no_classstructure_item), null).show();
                            }
                        }
                    }

                    fillNextElement(section);
                }

            } else {
                fillNextElement(section);
            }

        }
    }

    /**
     * Loads numeric (or numeric range) domain values into a selection element
     */
    class NumericDomainTask extends AsyncTask<Void, Void, NumericDomainsResponse> {
        /**
         * The domain id, the section to add to, the attribute, the list or search mode, and
         * whether the range variant of the service is used.
         */
        String domainid;
        FormSectionController section;
        CreateAttributesResponse.Attribute attribute;
        boolean isList;
        boolean isNumRange;

        public NumericDomainTask(String domainid, FormSectionController section, CreateAttributesResponse.Attribute attribute, boolean isList, boolean isNumRange) {
            this.domainid = domainid;
            this.section = section;
            this.attribute = attribute;
            this.isList = isList;
            this.isNumRange = isNumRange;
        }

        @Override
        protected NumericDomainsResponse doInBackground(Void... params) {
            // Search mode loads nothing up front; its field queries as the user types.
            if (!isList) {
                return null;
            }

            if (isNumRange) {
                try {
                    return WSHelper.getInstance().numericRangeDomains(domainid);
                } catch (WSHelper.AuthException e) {
                    NumericDomainsResponse rsp = new NumericDomainsResponse();
                    rsp.setResponseCode("401");
                    return rsp;
                }
            } else {
                try {
                    return WSHelper.getInstance().numericDomains(domainid);
                } catch (WSHelper.AuthException e) {
                    NumericDomainsResponse rsp = new NumericDomainsResponse();
                    rsp.setResponseCode("401");
                    return rsp;
                }
            }

        }

        @Override
        protected void onPostExecute(NumericDomainsResponse numericDomainsResponse) {

            if (numericDomainsResponse != null) {
                // An auth failure shows "401" and sends the user to sign in, without building the
                // rest of the form.
                if ("401".equals(numericDomainsResponse.getResponseCode())) {
                    Toast.makeText(UpdateRecordActivity.this, "401", Toast.LENGTH_LONG).show();
                    Utils.restartWithLogin(UpdateRecordActivity.this);
                    return;
                }
            }

            // Search mode, meaning isList is false, always receives a null response. It then
            // builds an autocomplete field keyed by the domain id and not by the attribute name.
            if (!isList) {
                String fieldname = domainid;
                AutoCompleteSearchableSelectionController.ServiceLoadTask.TaskFunction taskFunction = new AutoCompleteSearchableSelectionController.ServiceLoadTask.TaskFunction() {
                    @Override
                    public List<String> doItOnBackground() {
                        try {
                            // Each search passes the typed text to numericDomains and lists the
                            // returned values as text.
                            NumericDomainsResponse numericDomainsResponse = WSHelper.getInstance().numericDomains(getSearchText());
                            List<String> values = new ArrayList<>();
                            for (NumericDomainsResponse.NumericDomain item : numericDomainsResponse.getNumericDomainList()) {
                                values.add(item.getValue() + "");
                            }

                            return values;
                        } catch (WSHelper.AuthException e) {
                            return new ArrayList<>();
                        }
                    }
                };
                AutoCompleteSearchableSelectionController autoController = new AutoCompleteSearchableSelectionController(UpdateRecordActivity.this, fieldname, attribute.getAttributeLabel(), attribute.getIsRequired() == 1,
                        (readOnly ? !readOnly : attribute.getIsReadonly() == 0), getString(R.string.select), taskFunction);
                // The Attribute is stored under create_attribute_ plus the domain id, the same
                // name the field has, so the request builders find it.
                formController.getModel().setValue("create_attribute_" + fieldname, attribute);
                formController.getModel().setValue(fieldname, attribute.getAttributeValue());
                autoController.setHidden(attribute.getIsHidden() == 1);

                section.addElement(autoController);
            } else {
                // List mode adds an element only for a non-empty list. Either way the chain
                // continues below.
                if (numericDomainsResponse.getNumericDomainList() != null)

                    if (numericDomainsResponse.getNumericDomainList().size() > 0) {
                        List<String> values = new ArrayList<>();
                        List<String> comments = new ArrayList<>();
                        String fieldname = attribute.getAttributeName();

                        // Values and descriptions are collected at matching indexes and handed to
                        // the data source as items and sub-items.
                        for (NumericDomainsResponse.NumericDomain numericDomain : numericDomainsResponse.getNumericDomainList()) {
                            values.add(numericDomain.getValue() + "");
                            comments.add(numericDomain.getDescription());
                        }
                        SearchableSelectionController searchableSelectionController = new SearchableSelectionController(UpdateRecordActivity.this, fieldname, attribute.getAttributeLabel(), attribute.getIsRequired() == 1,
                                (readOnly ? !readOnly : attribute.getIsReadonly() == 0), getString(R.string.select), new SearchableDataSource(values, comments));

                        formController.getModel().setValue("create_attribute_" + fieldname, attribute);
                        formController.getModel().setValue(fieldname, attribute.getAttributeValue());
                        searchableSelectionController.setHidden(attribute.getIsHidden() == 1);

                        section.addElement(searchableSelectionController);
                    }
            }

            fillNextElement(section);
        }
    }

    class AlnSearchableDataSource implements AlnSearchableSelectionController.SelectionDataSource {

        private List<String> items;
        private List<String> subItems;

        public AlnSearchableDataSource(List<String> items, List<String> subItems) {
            this.items = items;
            this.subItems = subItems;
        }

        @Override
        public List<String> getItems() {
            return items;
        }

        @Override
        public List<String> getSubItems() {
            return subItems;
        }
    }

    /**
     * Builds the element for a SYNONYM attribute: a search field that queries synonyms by typed
     * text, or a list of sorted values loaded for the domain and app. A 401 opens LoginActivity in
     * a cleared task and finishes this screen.
     */
    class SynonymDomainTask extends AsyncTask<Void, Void, SynonymDomainResponse> {
        String domainid;
        FormSectionController section;
        CreateAttributesResponse.Attribute attribute;
        boolean isList;

        public SynonymDomainTask(String domainid, FormSectionController section, CreateAttributesResponse.Attribute attribute, boolean isList) {
            this.domainid = domainid;
            this.section = section;
            this.attribute = attribute;
            this.isList = isList;
        }

        @Override
        protected SynonymDomainResponse doInBackground(Void... params) {
            if (!isList) {
                return null;
            }

            try {
                return WSHelper.getInstance().synonymDomains(domainid, app.getApp());
            } catch (WSHelper.AuthException e) {
                SynonymDomainResponse rsp = new SynonymDomainResponse();
                rsp.setResponseCode("401");
                return rsp;
            }
        }

        @Override
        protected void onPostExecute(SynonymDomainResponse synonymDomainResponse) {


            if (synonymDomainResponse != null) {
                if ("401".equals(synonymDomainResponse.getResponseCode())) {
                    Toast.makeText(UpdateRecordActivity.this, getString(R.string.session_timeout), Toast.LENGTH_LONG).show();
                    Intent nextIntent = new Intent(UpdateRecordActivity.this, LoginActivity.class);
                    nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(nextIntent);
                    finish();
                    return;
                }
            }

            // The search field is named by the domain id, like the numeric search field.
            if (!isList) {
                String fieldname = domainid;
                AutoCompleteSearchableSelectionController.ServiceLoadTask.TaskFunction taskFunction = new AutoCompleteSearchableSelectionController.ServiceLoadTask.TaskFunction() {
                    @Override
                    public List<String> doItOnBackground() {
                        try {
                            // Each search passes the typed text and the app name to
                            // synonymDomains. It returns the values in the SynonymDomain's own
                            // sort order, or an empty list on auth failure.
                            SynonymDomainResponse synonymDomainResponse = WSHelper.getInstance().synonymDomains(getSearchText(), app.getApp());
                            List<String> values = new ArrayList<>();
                            if (synonymDomainResponse.getSynonymDomainList() != null) {
                                Collections.sort(synonymDomainResponse.getSynonymDomainList());
                                for (SynonymDomainResponse.SynonymDomain item : synonymDomainResponse.getSynonymDomainList()) {
                                    values.add(item.getValue());
                                }
                            }
                            return values;
                        } catch (WSHelper.AuthException e) {
                            return new ArrayList<>();
                        }
                    }
                };
                AutoCompleteSearchableSelectionController autoController = new AutoCompleteSearchableSelectionController(UpdateRecordActivity.this, fieldname, attribute.getAttributeLabel(), attribute.getIsRequired() == 1, (readOnly ? !readOnly : attribute.getIsReadonly() == 0), getString(R.string.select), taskFunction);
                formController.getModel().setValue("create_attribute_" + fieldname, attribute);
                formController.getModel().setValue(fieldname, attribute.getAttributeValue());
                autoController.setHidden(attribute.getIsHidden() == 1);

                section.addElement(autoController);
            } else {
                if (synonymDomainResponse != null)
                    if (synonymDomainResponse.getSynonymDomainList() != null) {

                        if (synonymDomainResponse.getSynonymDomainList().size() > 0) {
                            List<String> values = new ArrayList<>();
                            Integer synonymDomainId = 0;
                            String fieldname = attribute.getAttributeName();

                            // List mode shows the sorted values with no sub-items. A missing or
                            // empty list adds no element, but the chain still continues.
                            Collections.sort(synonymDomainResponse.getSynonymDomainList());
                            for (SynonymDomainResponse.SynonymDomain synonymDomain : synonymDomainResponse.getSynonymDomainList()) {
                                values.add(synonymDomain.getValue());
                                // This keeps the id from the last sorted entry; the attribute key
                                // stays the plain "create_attribute_" plus name that readers use.
                                synonymDomainId = synonymDomain.getSynonymdomainid();
                            }
                            SearchableSelectionController searchableSelectionController = new SearchableSelectionController(UpdateRecordActivity.this, fieldname, attribute.getAttributeLabel(), attribute.getIsRequired() == 1, (readOnly ? !readOnly : attribute.getIsReadonly() == 0), getString(R.string.select), new SearchableDataSource(values, new ArrayList<String>()));
                            formController.getModel().setValue("create_attribute_" + fieldname, attribute);
                            formController.getModel().setValue(fieldname, attribute.getAttributeValue());
                            searchableSelectionController.setHidden(attribute.getIsHidden() == 1);

                            section.addElement(searchableSelectionController);
                        }
                    }
            }
            fillNextElement(section);
        }
    }

    /**
     * Builds the element for an ALN lookup. doInBackground returns null, so the element is built
     * in onPostExecute. Search mode adds an autocomplete field that queries ALN domains with the
     * typed text; list mode adds an AlnSearchableSelectionController given the domain id. Both
     * continue the chain.
     */
    class AlnDomainTask extends AsyncTask<Void, Void, AlnDomainResponse> {

        String domainid;
        FormSectionController section;
        CreateAttributesResponse.Attribute attribute;
        boolean isList;

        public AlnDomainTask(String domainid, FormSectionController section, CreateAttributesResponse.Attribute attribute, boolean isList) {
            this.domainid = domainid;
            this.section = section;
            this.attribute = attribute;
            this.isList = isList;
        }

        @Override
        protected AlnDomainResponse doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(AlnDomainResponse alnDomainResponse) {

            createAlnDomainFormElement();
            return;
        }

        private void createAlnDomainFormElement() {
            String fieldname;
            if (!isList) {
                fieldname = domainid;
                AutoCompleteSearchableSelectionController.ServiceLoadTask.TaskFunction taskFunction = new AutoCompleteSearchableSelectionController.ServiceLoadTask.TaskFunction() {
                    @Override
                    public List<String> doItOnBackground() {
                        try {
                            // Each search passes the typed text to alnDomains and lists the
                            // returned values.
                            AlnDomainResponse alnDomainResponse = WSHelper.getInstance().alnDomains(getSearchText());
                            List<String> values = new ArrayList<>();
                            for (AlnDomainResponse.AlndDomain item : alnDomainResponse.getAlndomainList()) {
                                values.add(item.getValue());
                            }
                            return values;
                        } catch (WSHelper.AuthException e) {
                            return new ArrayList<>();
                        }
                    }
                };
                AutoCompleteSearchableSelectionController autoController = new AutoCompleteSearchableSelectionController(UpdateRecordActivity.this, fieldname, attribute.getAttributeLabel(), attribute.getIsRequired() == 1, (readOnly ? !readOnly : attribute.getIsReadonly() == 0), getString(R.string.select), taskFunction);
                formController.getModel().setValue("create_attribute_" + fieldname, attribute);
                formController.getModel().setValue(fieldname, attribute.getAttributeValue());
                autoController.setHidden(attribute.getIsHidden() == 1);

                section.addElement(autoController);
            } else {

                List<String> values = new ArrayList<>();
                List<String> comments = new ArrayList<>();
                fieldname = attribute.getAttributeName();

                AlnSearchableSelectionController alnSearchableSelectionController = new AlnSearchableSelectionController(domainid, UpdateRecordActivity.this, fieldname, attribute.getAttributeLabel(), attribute.getIsRequired() == 1,
                        (readOnly ? !readOnly : attribute.getIsReadonly() == 0), getString(R.string.select));

                formController.getModel().setValue("create_attribute_" + fieldname, attribute);
                formController.getModel().setValue(fieldname, attribute.getAttributeValue());
                alnSearchableSelectionController.setHidden(attribute.getIsHidden() == 1);

                section.addElement(alnSearchableSelectionController);
            }
            fillNextElement(section);
        }
    }

    /**
     * Holds the values and sub-items a SearchableSelectionController lists. Numeric lists pass
     * descriptions as sub-items at matching indexes, and synonym lists pass an empty list.
     */
    class SearchableDataSource implements SearchableSelectionController.SelectionDataSource {

        private List<String> items;
        private List<String> subItems;

        public SearchableDataSource(List<String> items, List<String> subItems) {
            this.items = items;
            this.subItems = subItems;
        }

        @Override
        public List<String> getItems() {
            return items;
        }

        @Override
        public List<String> getSubItems() {
            return subItems;
        }
    }

    /**
     * Loads the statuses available for the change status request under the form load dialog, then
     * offers them for picking.
     */
    class ChangeStatusSynonymDomainTask extends AsyncTask<Void, Void, SynonymDomainResponse> {

        SynonymDomainRequest request;

        @Override
        protected void onPreExecute() {
            showFormLoadProgressDialog(getString(R.string.loading));
            super.onPreExecute();
        }

        public ChangeStatusSynonymDomainTask(SynonymDomainRequest request) {
            this.request = request;
        }

        @Override
        protected SynonymDomainResponse doInBackground(Void... params) {
            try {
                return WSHelper.getInstance().synonymDomains(request);
            } catch (WSHelper.AuthException e) {
                SynonymDomainResponse rsp = new SynonymDomainResponse();
                rsp.setResponseCode("401");
                return rsp;
            }
        }

        @Override
        protected void onPostExecute(SynonymDomainResponse synonymDomainResponse) {

            if (synonymDomainResponse != null) {
                if ("401".equals(synonymDomainResponse.getResponseCode())) {
                    hideFormLoadProgressDialog();
                    Toast.makeText(UpdateRecordActivity.this, getString(R.string.session_timeout), Toast.LENGTH_LONG).show();
                    Intent nextIntent = new Intent(UpdateRecordActivity.this, LoginActivity.class);
                    nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(nextIntent);
                    finish();
                    return;
                }
            }

            // The load dialog is hidden on every path that reaches this point.
            hideFormLoadProgressDialog();

            // Descriptions are shown in sorted order, so the tapped index picks the matching
            // SynonymDomain from the same sorted list. A missing or empty list shows nothing.
            final List<SynonymDomainResponse.SynonymDomain> synonymDomainList = synonymDomainResponse.getSynonymDomainList();
            if (synonymDomainList != null) {
                if (synonymDomainList.size() > 0) {
                    Collections.sort(synonymDomainList);
                    AlertDialog.Builder builderSingle;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builderSingle = new AlertDialog.Builder(UpdateRecordActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builderSingle = new AlertDialog.Builder(UpdateRecordActivity.this);
                    }
                    builderSingle.setTitle(getString(R.string.select));

                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(UpdateRecordActivity.this, android.R.layout.select_dialog_singlechoice);
                    for (SynonymDomainResponse.SynonymDomain item : synonymDomainList) {
                        arrayAdapter.add(item.getDescription());
                    }

                    builderSingle.setNegativeButton(
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    builderSingle.setAdapter(
                            arrayAdapter,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // After a status is picked, a memo dialog opens, and submit
                                    // hands both to changeStatusUpdateRecord, which validates
                                    // again and sends.
                                    final SynonymDomainResponse.SynonymDomain synonymDomain = synonymDomainList.get(which);

                                    /* Show Memo Input Dialog */
                                    AlertDialog.Builder builder;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        builder = new AlertDialog.Builder(UpdateRecordActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                                    } else {
                                        builder = new AlertDialog.Builder(UpdateRecordActivity.this);
                                    }
                                    builder.setTitle(getString(R.string.note_memo));

                                    final EditText input = new EditText(UpdateRecordActivity.this);
                                    input.setLayoutParams(new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.FILL_PARENT,
                                            LinearLayout.LayoutParams.FILL_PARENT
                                    ));
                                    input.setSingleLine(false);
                                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                    input.setLines(3);
                                    input.setTextColor(Color.GRAY);
                                    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});

                                    builder.setView(input);

                                    builder.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String memo = input.getText().toString();
                                            dialog.dismiss();
                                            changeStatusUpdateRecord(synonymDomain, memo);
                                        }
                                    });

                                    builder.show();
                                }
                            });
                    builderSingle.show();
                }
            }
        }
    }

    /**
     * Loads the attribute list for a fresh form, from the rt variant when this is an rt form,
     * otherwise by app, record id and attribute name. Related objects are sorted by sequence
     * before the form is built.
     */
    class CreateRouteFormTask extends AsyncTask<Void, Void, RouteAttributeResponse> {
        Dialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the form-preparing message until fillNextElement hides it after the last
            // element.
            showFormLoadProgressDialog(getString(R.string.formisprepared));
        }

        @Override
        protected RouteAttributeResponse doInBackground(Void... params) {
            // A failed load gives null, and createUpdateForm then shows the no-attribute dialog.
            RouteAttributeResponse response = new RouteAttributeResponse();
            try {
                CreateAttributesResponse form = isRtForm() ? WSHelper.getInstance().rtRouteAttributes(rtRouteAttributesRequest) : WSHelper.getInstance().routeAttributes(app.getApp(), recordId, attributeName);
                if (form == null)
                    return null;
                // Only the attribute list and the related objects are taken from the form answer.
                response.setAttributeList(form.getAttributeList());
                response.setRelatedObjectList(form.getRelatedObjectList());
            } catch (WSHelper.AuthException e) {
                response.setResponseCode("401");
            }
            return response;
        }

        @Override
        protected void onPostExecute(RouteAttributeResponse routeAttributeResponse) {
            super.onPostExecute(routeAttributeResponse);
            if (routeAttributeResponse != null) {
                // A 401 opens LoginActivity as a new cleared task and finishes this screen.
                if ("401".equals(routeAttributeResponse.getResponseCode())) {
                    Toast.makeText(UpdateRecordActivity.this, getString(R.string.session_timeout), Toast.LENGTH_LONG).show();
                    Intent nextIntent = new Intent(UpdateRecordActivity.this, LoginActivity.class);
                    nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(nextIntent);
                    finish();
                    return;
                }
            }
            if (routeAttributeResponse != null)
                if (routeAttributeResponse.getRelatedObjectList() != null)
                    Collections.sort(routeAttributeResponse.getRelatedObjectList(), new Comparator<RelatedObject>() {
                        @Override
                        public int compare(RelatedObject o1, RelatedObject o2) {
                            return o1.getSequence().compareTo(o2.getSequence());
                        }
                    });

            // Stored in the field before createUpdateForm, because
            // reflectLocalRtChangesOverServiceResponse and fillNextElement read the field, not the
            // parameter.
            UpdateRecordActivity.this.routeAttributeResponse = routeAttributeResponse;
            createUpdateForm(routeAttributeResponse);
        }
    }

    /**
     * Saves the record without routing. It fetches an update token when none was given, uploads
     * pending files, then calls saveRecord. onPostExecute shows SAVE-FAILED with the service's
     * explanation; SAVE-FINISHED confirms with the record id, and tapping OK leaves through
     * goBackAndUpdateDataSets.
     */
    class SaveRecordTask extends AsyncTask<Void, Void, UpdateRecordResponse> {

        private UpdateRecordRequest updateRecordRequest;
        private List<UpdateRecordResponse.Transaction> currTransactions;
        private int currTransactionIndex = -1;
        private ProgressDialog progressDialog;
        private String updateToken;
        private UpdateRecordResponse updateRecordResponse;

        public SaveRecordTask(UpdateRecordRequest updateRecordRequest, ProgressDialog progressDialog, String updateToken) {
            this.updateRecordRequest = updateRecordRequest;
            this.progressDialog = progressDialog;
            this.updateToken = updateToken;
        }

        @Override
        protected UpdateRecordResponse doInBackground(Void... params) {
            // A token is fetched only for a first request. An auth failure here sends an empty
            // token instead of stopping.
            if (updateToken == null) {
                try {
                    updateToken = WSHelper.getInstance().updateToken();
                } catch (WSHelper.AuthException e) {
                    e.printStackTrace();
                    updateToken = "";
                }
            }
            updateRecordRequest.setUpdateToken(updateToken);

            // Each pending file is uploaded before the save. An upload that fails with IOException
            // stops the save and keeps the files for the next try.
            if (Utils.isNotEmpty(imagePaths)) {
                List<Doc> docList = new ArrayList<>();
                for (String path : imagePaths) {

                    Doc doc = pathDocMap.get(path);

                    // The extension is taken from the last dot of the path; for example, a path
                    // ending in photo.jpg gives .jpg.
                    String ext = path.substring(path.lastIndexOf("."));

                    Uri uri = Uri.parse(path);
                    Utils.getExtension(uri.toString());
                    File file = new File(uri.getPath());
                    RequestBody fileToUpload = RequestBody.create(MediaType.parse(ext.replace(".", "")), file);

                    Date now = new Date();
                    // Uploaded files are renamed with a timestamp to the second, the file's place in
                    // this submit, and the original extension, so no two files of a submit share a name.
                    String uploadFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(now) + "_" + imagePaths.indexOf(path) + ext;

                    MultipartBody.Part fileData = MultipartBody.Part.createFormData("file", uploadFileName, fileToUpload);
                    // Each file goes to its doc's URL, with the auth header stripped of line
                    // breaks and with the user and session ids. A successful upload yields a Doc
                    // named with the new file name, whose URL is the doc URL plus that name.
                    Call<Void> call = MaximobileApplication.get().getMaximobileService().uploadFile(Utils.getAuthHeaderVal().replace("\n", "").replace("\r", ""), fileData, User.getInstance().getUserid(), User.getInstance().getSessionId(), doc.getUrl());
                    try {
                        call.execute();
                        Doc uploadedDoc = new Doc();
                        uploadedDoc.setApp(doc.getApp());
                        uploadedDoc.setDocName(uploadFileName);
                        uploadedDoc.setDocType(doc.getDocType());
                        uploadedDoc.setUrl(doc.getUrl() + "/" + uploadFileName);
                        uploadedDoc.setChangeDate(doc.getChangeDate());

                        docList.add(uploadedDoc);
                    } catch (IOException e) {
                        e.printStackTrace();
                        UpdateRecordResponse rsp = new UpdateRecordResponse();
                        rsp.setResponseExplanation(getString(R.string.docuploadfailed));
                        return rsp;
                    }
                }

                updateRecordRequest.setDocList(docList);

                try {
                    // imagePaths is emptied once every upload has succeeded and before the save,
                    // so a later submit from this screen does not upload the same files again.
                    imagePaths = new ArrayList<>();
                    updateRecordResponse = WSHelper.getInstance().saveRecord(updateRecordRequest);
                    return updateRecordResponse;
                } catch (WSHelper.AuthException e) {
                    UpdateRecordResponse rsp = new UpdateRecordResponse();
                    rsp.setResponseCode("401");
                    return rsp;
                }
            } else {
                try {
                    updateRecordResponse = WSHelper.getInstance().saveRecord(updateRecordRequest);
                    return updateRecordResponse;
                }  catch (WSHelper.AuthException e) {
                    UpdateRecordResponse rsp = new UpdateRecordResponse();
                    rsp.setResponseCode("401");
                    return rsp;
                }
            }
        }

        private void processNextTransaction() {
            currTransactionIndex++;
            if (currTransactionIndex >= currTransactions.size())
                return; // Route Finished Here
            final UpdateRecordResponse.Transaction transaction = currTransactions.get(currTransactionIndex);
            if (transaction.getInputsList() != null) {
                Collections.sort(transaction.getInputsList(), new Comparator<UpdateRecordResponse.Transaction.Input>() {
                    @Override
                    public int compare(UpdateRecordResponse.Transaction.Input o1, UpdateRecordResponse.Transaction.Input o2) {
                        return o1.getSequence().compareTo(o2.getSequence());
                    }
                });
            }
            if (transaction.getType().equals("INTERACTION")) {
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        processNextTransaction();
                    }
                };
                Utils.createAlertDialog(UpdateRecordActivity.this, transaction.getTitle(), transaction.getMessage(), ok).show();
            } else if (transaction.getType().equals("INPUT") || transaction.getType().equals("TASK")) {
                List<String> displayedInputNames = new ArrayList<String>();
                for (UpdateRecordResponse.Transaction.Input input : transaction.getInputsList()) {
                    displayedInputNames.add(input.getName());
                }
                ActionSheet.createBuilder(UpdateRecordActivity.this, getSupportFragmentManager())
                        .setCancelButtonTitle(getString(R.string.cancel))
                        .setOtherButtonTitles(displayedInputNames.toArray(new String[displayedInputNames.size()]))
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                final UpdateRecordResponse.Transaction.Input input = transaction.getInputsList().get(index);

                                UpdateRecordRequest updateRecordReq = new UpdateRecordRequest();
                                updateRecordReq.setUserid(User.getInstance().getUserid());
                                updateRecordReq.setSessionId(User.getInstance().getSessionId());
                                updateRecordReq.setApp(app.getApp());
                                updateRecordReq.setRecordid(recordId);
                                updateRecordReq.setDbRecordid(updateRecordResponse.getDbRecordid());
                                updateRecordReq.setWfTransid(transaction.getWfTransactionId());
                                updateRecordReq.setActionid(input.getActionId());

                                final ProgressDialog pd = ProgressDialog.show(UpdateRecordActivity.this, getString(R.string.wait), getString(R.string.wait_for_route), true);
                                new UpdateRecordTask(updateRecordReq, pd, updateToken, false)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
                processNextTransaction();
            } else {
                processNextTransaction();
            }
        }


        @Override
        protected void onPostExecute(UpdateRecordResponse updateRecordResponse) {
            // The caller's progress dialog is closed first, whatever the result.
            progressDialog.cancel();
            if (updateRecordResponse != null && "401".equals(updateRecordResponse.getResponseCode())) {
                Utils.restartWithLogin(UpdateRecordActivity.this);
                return;
            }
            if (updateRecordResponse != null && updateRecordResponse.getUpdateStatus() != null) {
                if ("SAVE-FAILED".equals(updateRecordResponse.getUpdateStatus())) {
                    Utils.createAlertDialog(UpdateRecordActivity.this, getString(R.string.info),
                            updateRecordResponse.getResponseExplanation(), null).show();
                } else if ("SAVE-FINISHED".equals(updateRecordResponse.getUpdateStatus())) {
                    DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            goBackAndUpdateDataSets();
                        }
                    };
                    // The %s in the success text is replaced with the record id from the response.
                    Utils.createAlertDialog(UpdateRecordActivity.this, getString(R.string.congratulations),
                            getString(R.string.save_success)
                                    .replace("%s", updateRecordResponse.getRecordid()), ok).show();
                }
            } else {
                // A response with no update status, including the upload failure response, shows
                // its explanation, or an empty message.
                String msg = updateRecordResponse != null && updateRecordResponse.getResponseExplanation() != null ? updateRecordResponse.getResponseExplanation() : "";
                Utils.createAlertDialog(UpdateRecordActivity.this, getString(R.string.info),
                        msg, null).show();
            }
        }
    }

    /**
     * Sends a route, a status change or a transaction answer through updateRecord, uploading
     * pending files first and adding the stored memo. The response may hold transactions, which
     * processNextTransaction walks one at a time. Picking an input of an INPUT or TASK transaction
     * starts another UpdateRecordTask with the same token.
     */
    class UpdateRecordTask extends AsyncTask<Void, Void, UpdateRecordResponse> {

        private UpdateRecordRequest updateRecordRequest;
        private List<UpdateRecordResponse.Transaction> currTransactions;
        private int currTransactionIndex = -1;
        private ProgressDialog progressDialog;
        private String updateToken;
        private Boolean isChangeStatus;
        private UpdateRecordResponse updateRecordResponse;

        public UpdateRecordTask(UpdateRecordRequest updateRecordRequest, ProgressDialog progressDialog, String updateToken, Boolean isChangeStatus) {
            this.updateRecordRequest = updateRecordRequest;
            this.progressDialog = progressDialog;
            this.updateToken = updateToken;
            this.isChangeStatus = isChangeStatus;
        }

        @Override
        protected UpdateRecordResponse doInBackground(Void... params) {
            if (updateToken == null) {
                try {
                    updateToken = WSHelper.getInstance().updateToken();
                } catch (WSHelper.AuthException e) {
                    e.printStackTrace();
                    updateToken = "";
                }
            }
            updateRecordRequest.setUpdateToken(updateToken);

            // An IOException during upload returns null, which onPostExecute reports as a failed
            // route or status change. The pending paths are kept in that case.
            if (Utils.isNotEmpty(imagePaths)) {
                List<Doc> docList = new ArrayList<>();
                for (String path : imagePaths) {

                    Doc doc = pathDocMap.get(path);

                    String ext = path.substring(path.lastIndexOf("."));

                    Uri uri = Uri.parse(path);
                    // The media type for the upload is whatever Utils.getExtension returns for the
                    // path.
                    String mimeType = Utils.getExtension(uri.toString());
                    File file = new File(uri.getPath());
                    RequestBody fileToUpload = RequestBody.create(MediaType.parse(mimeType), file);

                    Date now = new Date();
                    String uploadFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(now) + "_" + imagePaths.indexOf(path) + ext;

                    MultipartBody.Part fileData = MultipartBody.Part.createFormData("file", uploadFileName, fileToUpload);
                    Call<Void> call = MaximobileApplication.get().getMaximobileService().uploadFile(Utils.getAuthHeaderVal().replace("\n", "").replace("\r", ""), fileData, User.getInstance().getUserid(), User.getInstance().getSessionId(), doc.getUrl());
                    try {
                        call.execute();
                        Doc uploadedDoc = new Doc();
                        uploadedDoc.setApp(doc.getApp());
                        uploadedDoc.setDocName(uploadFileName);
                        uploadedDoc.setDocType(doc.getDocType());
                        uploadedDoc.setUrl(doc.getUrl() + "/" + uploadFileName);
                        uploadedDoc.setChangeDate(doc.getChangeDate());

                        docList.add(uploadedDoc);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                updateRecordRequest.setDocList(docList);

                try {
                    imagePaths = new ArrayList<>();
                    // The memo is the one stored by the memo dialog or by
                    // changeStatusUpdateRecord. Transaction follow-ups send whatever memo is still
                    // stored.
                    updateRecordRequest.setMemo(MaximobileApplication.get().getLastMemo());
                    updateRecordResponse = WSHelper.getInstance().updateRecord(updateRecordRequest);
                    return updateRecordResponse;
                } catch (WSHelper.AuthException e) {
                    UpdateRecordResponse rsp = new UpdateRecordResponse();
                    rsp.setResponseCode("401");
                    return rsp;
                }
            } else {
                try {
                    updateRecordRequest.setMemo(MaximobileApplication.get().getLastMemo());
                    updateRecordResponse = WSHelper.getInstance().updateRecord(updateRecordRequest);
                    return updateRecordResponse;
                }  catch (WSHelper.AuthException e) {
                    UpdateRecordResponse rsp = new UpdateRecordResponse();
                    rsp.setResponseCode("401");
                    return rsp;
                }
            }
        }

        /**
         * Advances currTransactionIndex and handles that transaction. Its inputs are put in
         * sequence order. An INTERACTION shows its title and message and moves on only when OK is
         * tapped. An INPUT or TASK lists its input names in an action sheet and moves on at once.
         * Any other type is skipped, and the walk ends after the last transaction.
         */
        private void processNextTransaction() {
            currTransactionIndex++;
            if (currTransactionIndex >= currTransactions.size())
                return; // Route Finished Here
            final UpdateRecordResponse.Transaction transaction = currTransactions.get(currTransactionIndex);
            if (transaction.getInputsList() != null) {
                Collections.sort(transaction.getInputsList(), new Comparator<UpdateRecordResponse.Transaction.Input>() {
                    @Override
                    public int compare(UpdateRecordResponse.Transaction.Input o1, UpdateRecordResponse.Transaction.Input o2) {
                        return o1.getSequence().compareTo(o2.getSequence());
                    }
                });
            }
            if (transaction.getType().equals("INTERACTION")) {
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        processNextTransaction();
                    }
                };
                Utils.createAlertDialog(UpdateRecordActivity.this, transaction.getTitle(), transaction.getMessage(), ok).show();
            } else if (transaction.getType().equals("INPUT") || transaction.getType().equals("TASK")) {
                List<String> displayedInputNames = new ArrayList<String>();
                for (UpdateRecordResponse.Transaction.Input input : transaction.getInputsList()) {
                    displayedInputNames.add(input.getName());
                }
                ActionSheet.createBuilder(UpdateRecordActivity.this, getSupportFragmentManager())
                        .setCancelButtonTitle(getString(R.string.cancel))
                        .setOtherButtonTitles(displayedInputNames.toArray(new String[displayedInputNames.size()]))
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                final UpdateRecordResponse.Transaction.Input input = transaction.getInputsList().get(index);

                                UpdateRecordRequest updateRecordReq = new UpdateRecordRequest();
                                updateRecordReq.setUserid(User.getInstance().getUserid());
                                updateRecordReq.setSessionId(User.getInstance().getSessionId());
                                updateRecordReq.setApp(app.getApp());
                                updateRecordReq.setRecordid(recordId);
                                // The database record id comes from the response that started this
                                // walk, which doInBackground stored in the field.
                                updateRecordReq.setDbRecordid(updateRecordResponse.getDbRecordid());
                                updateRecordReq.setWfTransid(transaction.getWfTransactionId());
                                updateRecordReq.setActionid(input.getActionId());

                                final ProgressDialog pd = ProgressDialog.show(UpdateRecordActivity.this, getString(R.string.wait), getString(R.string.wait_for_route), true);
                                // The follow-up reuses this task's token and is never a status
                                // change.
                                new UpdateRecordTask(updateRecordReq, pd, updateToken, false)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
                processNextTransaction();
            } else {
                processNextTransaction();
            }
        }


        /**
         * Chooses the outcome by update status. A status change is judged only by
         * CHANGESTATUS-FINISHED. Otherwise DOCUPLOADERROR reports the upload failure, the INPUT
         * and INFO statuses walk the returned transactions, INITIATE-FINISHED and ROUTE-FINISHED
         * record a tracking event and confirm with the record id, and ROUTE-NOASSIGN and CLOSED
         * show a notice. Each confirmation or notice leaves through goBackAndUpdateDataSets.
         */
        @Override
        protected void onPostExecute(UpdateRecordResponse updateRecordResponse) {
            progressDialog.cancel();
            if (updateRecordResponse != null && "401".equals(updateRecordResponse.getResponseCode())) {
                Utils.restartWithLogin(UpdateRecordActivity.this);
                return;
            }
            if (updateRecordResponse != null && updateRecordResponse.getUpdateStatus() != null) {
                if (Boolean.TRUE.equals(isChangeStatus)) {
                    if ("CHANGESTATUS-FINISHED".equals(updateRecordResponse.getUpdateStatus())) {
                        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                goBackAndUpdateDataSets();
                            }
                        };
                        Utils.createAlertDialog(UpdateRecordActivity.this,
                                getString(R.string.congratulations),
                                String.format(getString(R.string.change_initiate_finished), updateRecordResponse.getRecordid()),
                                ok).show();
                    } else {
                        // Any other status of a status change shows the service's explanation, or
                        // an empty message.
                        String msg = !TextUtils.isEmpty(updateRecordResponse.getResponseExplanation()) ? updateRecordResponse.getResponseExplanation() : "";

                        Utils.createAlertDialog(UpdateRecordActivity.this,
                                getString(R.string.info), msg,
                                null)
                                .show();
                    }

                } else if (updateRecordResponse.getUpdateStatus().equals("DOCUPLOADERROR")) {
                    Utils.createAlertDialog(UpdateRecordActivity.this,
                            getString(R.string.info),
                            getString(R.string.docuploadfailed),
                            null)
                            .show();
                } else if (updateRecordResponse.getUpdateStatus().equals("INITIATE-INPUT")) {
                    // The transaction list is kept in the field so later steps, triggered by
                    // dialog taps, continue from currTransactionIndex.
                    currTransactions = updateRecordResponse.getTransactionsList();
                    processNextTransaction();
                } else if (updateRecordResponse.getUpdateStatus().equals("INITIATE-INFO")) {
                    currTransactions = updateRecordResponse.getTransactionsList();
                    processNextTransaction();
                } else if (updateRecordResponse.getUpdateStatus().equals("INITIATE-FINISHED")) {
                    HashMap<String, String> eventList = new HashMap<String, String>();
                    eventList.put("app", app.getApp());
                    eventList.put("userid", User.getInstance().getUserid());

                    /* Track Record Initiation */
                    TrackHelper.track()
                            .event("RECORD_INITIATED", app.getApp())
                            .with(MaximobileApplication.get().getTracker());

                    DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            goBackAndUpdateDataSets();
                        }
                    };
                    Utils.createAlertDialog(UpdateRecordActivity.this,
                            getString(R.string.congratulations),
                            String.format(getString(R.string.route_initiate_finished), updateRecordResponse.getRecordid()),
                            ok).show();
                } else if (updateRecordResponse.getUpdateStatus().equals("ROUTE-INFO")) {
                    currTransactions = updateRecordResponse.getTransactionsList();
                    processNextTransaction();
                } else if (updateRecordResponse.getUpdateStatus().equals("ROUTE-INPUT")) {
                    currTransactions = updateRecordResponse.getTransactionsList();
                    processNextTransaction();
                } else if (updateRecordResponse.getUpdateStatus().equals("ROUTE-FINISHED")) {
                    HashMap<String, String> eventList = new HashMap<String, String>();
                    eventList.put("app", app.getApp());
                    eventList.put("userid", User.getInstance().getUserid());

                    /* Track Route Action */
                    TrackHelper.track()
                            .event("RECORD_ROUTED", app.getApp())
                            .with(MaximobileApplication.get().getTracker());

                    DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            goBackAndUpdateDataSets();
                        }
                    };
                    Utils.createAlertDialog(UpdateRecordActivity.this,
                            getString(R.string.congratulations),
                            String.format(getString(R.string.route_initiate_finished), updateRecordResponse.getRecordid()),
                            ok).show();
                } else if (updateRecordResponse.getUpdateStatus().equals("ROUTE-NOASSIGN")) {
                    DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            goBackAndUpdateDataSets();
                        }
                    };
                    Utils.createAlertDialog(UpdateRecordActivity.this,
                            getString(R.string.info),
                            getString(R.string.route_route_noassign), ok).show();
                } else if (updateRecordResponse.getUpdateStatus().equals("CLOSED")) {
                    DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            goBackAndUpdateDataSets();
                        }
                    };
                    Utils.createAlertDialog(UpdateRecordActivity.this,
                            getString(R.string.info),
                            getString(R.string.route_closed), ok).show();
                } else {
                    // Any status not handled above shows the service's explanation, or an empty
                    // message.
                    String msg = !TextUtils.isEmpty(updateRecordResponse.getResponseExplanation()) ? updateRecordResponse.getResponseExplanation() : "";

                    Utils.createAlertDialog(UpdateRecordActivity.this,
                            getString(R.string.info),
                            msg, null)
                            .show();
                }
            } else {
                // No response, or one without an update status, which includes a failed upload,
                // gives the failure message of the flow that was running.
                Utils.createAlertDialog(UpdateRecordActivity.this, getString(R.string.info),
                        Boolean.TRUE.equals(isChangeStatus) ? getString(R.string.change_status_failed) : getString(R.string.route_failed),
                        null).show();
            }
        }
    }
}
