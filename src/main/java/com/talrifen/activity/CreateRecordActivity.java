/*
 * Builds a data-entry form from attribute definitions fetched from the server, lets the user fill
 * it, attach files and related-table rows, and submits it as a new record, then steps the user
 * through any workflow transactions the server returns. The form is built one attribute at a time.
 * createNextElement (fresh form) or fillNextElement (form rebuilt from an update response) adds an
 * element and then either calls itself again or starts a domain task whose onPostExecute resumes
 * the same builder, with the shared currIndex tracking progress. When an attribute with hasAffect
 * 1 changes, the activity starts a new instance of itself carrying all pending state, and when
 * that instance returns under REQUEST_UPDATE this one finishes with its result. Each element's
 * value sits in the FormController model under the element name, and its attribute definition sits
 * under "create_attribute_" plus that name; submit, status and related-row code all read values
 * back through these keys.
 */
package com.talrifen.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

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
import com.talrifen.model.RtCreateAttributesRequest;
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

public class CreateRecordActivity extends AppCompatActivity {
    /**
     * Set once fillNextElement has rendered the form. It is checked there so the finish step,
     * which adds the section, the views and the button, runs at most once even when several
     * continuations reach the end of the attribute list.
     */
    private boolean formBuilt;
    /**
     * Read from the childtbatributeName extra. It is copied into each RelatedObjectChange that
     * createLocalRtRecord builds, and forwarded to the next instance when the form restarts for an
     * update.
     */
    private String childTbAtributeName;
    private App app;
    /**
     * The attribute definitions the builders walk by index. It is set from CreateFormTask's result
     * or rebuilt from an update response in updateForm. The form-changed listener sends its
     * attribute list back to the server, after updateAttributesListValues has copied the current
     * element values into it.
     */
    public CreateAttributesResponse createAttributesResponse;

    /**
     * Model keys named by the update response. Their values are set to null once the rebuilt form
     * is on screen.
     */
    private List<String> clearList;
    /**
     * Relation names from the update response. clearRtValues removes the related-table rows and
     * changes with these relations from the User state.
     */
    private List<String> clearRtList;

    /**
     * The single loading dialog reference shared by form creation, the update request and the
     * class-structure task. Each show replaces the reference, so hideFormLoadProgressDialog
     * cancels whichever dialog was shown last.
     */
    private Dialog formLoadProgressDialog;
    /**
     * Pending related-object changes that are sent with the create request. They are passed to
     * update instances, extended by results from related-object screens in onActivityResult, and
     * pruned by evalRelatedObjectsList after an update.
     */
    private ArrayList<RelatedObjectChange> relatedObjectChanges;

    /**
     * Paths of chosen document files in the order they were added. Each path is expected to have
     * an entry in pathDocMap naming its doc slot, and SaveRecordTask uploads them in list order.
     */
    private List<String> imagePaths = new ArrayList<>();
    /**
     * Maps each chosen file path to the doc slot it was chosen for. The upload reads the slot's
     * URL, app, type and change date from it.
     */
    private HashMap<String, Doc> pathDocMap;
    /** Each docs slot's field, by its doc name, so a chooser's result updates the slot that was chosen. */
    HashMap<String, DocSelectionController> docSelectionControllers = new HashMap<>();

    /**
     * True when started with the update_form extra. It makes the domain tasks continue with
     * fillNextElement instead of createNextElement, and makes doc slots show counts of files that
     * were already chosen.
     */
    private boolean isUpdateForm;

    /**
     * Non-null only for a related-table form (see isRtForm). It supplies the main table, child
     * table and relation for the load, update and table-domain requests.
     */
    private RtCreateAttributesRequest rtCreateAttributesRequest;
    /**
     * Set together with parentAttributeList from the PARENT extras. Both are forwarded to
     * table-domain and update requests in related-table mode and to related-object controllers.
     */
    private String parentRecordId;
    private ArrayList<CreateAttributesResponse.Attribute> parentAttributeList;
    /**
     * Attribute name mapped to its updated flag. updateAttributesListValues refreshes it on every
     * form change, and it is carried to the next instance so
     * setAttributeListUpdateFlagsAfterUpdate can restore which fields the user touched. Submit
     * only sends attributes whose flag is set.
     */
    private HashMap<String, Boolean> updateAttributeMap;

    /**
     * Request code for the restarted update instance. Its result is passed straight through in
     * onActivityResult.
     */
    private final int REQUEST_UPDATE = 1988;

    private String appName;
    private FormController formController;
    /**
     * Index of the attribute currently being built. It starts at -1 and each builder call
     * increments it first, so the first call handles index 0 and reaching the list size means
     * every attribute has been handled.
     */
    private int currIndex = -1;
    /**
     * Installed on each FormController the activity creates, so both fresh and rebuilt forms
     * report changes to the same handler.
     */
    private FormController.FormChangedListener mFormChangedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_record);
        // Clears the record id kept from an earlier save response. SaveRecordTask puts a non-empty
        // stored id on its request, so a new form starts without one.
        MaximobileApplication.get().setRouteFailedRecordId(null);
        app = (App) getIntent().getSerializableExtra("app");

        // Present only when a related-table screen opens this form. The parent's attribute list is
        // later given to table-domain and update requests.
        if(getIntent().hasExtra("PARENTRECORDID")) {
            parentRecordId = getIntent().getStringExtra("PARENTRECORDID");
            parentAttributeList = (ArrayList) getIntent().getSerializableExtra("PARENTATTRIBUTESLIST");
        }
        // The rtRequest extra switches the activity into related-table mode for the rest of its
        // life.
        if (getIntent().hasExtra("rtRequest")) {
            rtCreateAttributesRequest = (RtCreateAttributesRequest) getIntent().getSerializableExtra("rtRequest");
            childTbAtributeName = getIntent().getStringExtra("childtbatributeName");
        }
        appName = app.getApp();

        // Image paths and their doc map arrive together only from an update restart. A fresh form
        // keeps the empty list from the field and starts with an empty map.
        if (getIntent().hasExtra("imagepaths")) {
            imagePaths = (List<String>) getIntent().getSerializableExtra("imagepaths");
            pathDocMap = (HashMap<String, Doc>) getIntent().getSerializableExtra("pathDocMap");
        } else {
            pathDocMap = new HashMap<>();
        }

        isUpdateForm = getIntent().getBooleanExtra("update_form", false);

        // An update restart first asks the server to recompute the attributes for the changed one,
        // using the request the previous instance prepared. updateForm then rebuilds the form
        // through fillNextElement.
        if(isUpdateForm) {
            relatedObjectChanges = (ArrayList<RelatedObjectChange>) getIntent().getSerializableExtra("relatedObjectChanges");
            updateAttributeMap = (HashMap<String, Boolean>) getIntent().getSerializableExtra("updateattributemap");
            new AsyncTask<UpdateAttributesRequest, Void, UpdateAttributeResponse>() {
                Dialog pd;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showFormLoadProgressDialog(getString(R.string.loading));
                }

                @Override
                protected UpdateAttributeResponse doInBackground(UpdateAttributesRequest... params) {
                    try {
                        // Related-table forms use the related-table update service. Both services
                        // turn an auth failure into a response with code 401, so onPostExecute can
                        // route the user to login.
                        if(isRtForm()) {
                            return WSHelper.getInstance().rtUpdateAttributes(params[0]);
                        }else {
                            return WSHelper.getInstance().updateAttributes(params[0]);
                        }
                    } catch (WSHelper.AuthException e) {
                        UpdateAttributeResponse response = new UpdateAttributeResponse();
                        response.setResponseCode("401");
                        return response;
                    }
                }

                @Override
                protected void onPostExecute(UpdateAttributeResponse response) {
                    super.onPostExecute(response);
                    // A 401 sends the user back to login and clears the task stack.
                    if (response != null && "401".equals(response.getResponseCode())) {
                        hideFormLoadProgressDialog();
                        backToLoginOnSessionTimeout();
                    } else {
                        // updateForm does nothing with a null response.
                        updateForm(response);
                    }
                }
            }.execute((UpdateAttributesRequest) getIntent().getSerializableExtra("update_attr_request"));
        }else{
            // A fresh form starts with an empty flag map and loads the attribute definitions on
            // the thread pool.
            updateAttributeMap = new HashMap<>();
            new CreateFormTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        SpannableString s;
        s = new SpannableString(getString(R.string.new_record));

        // The span covers the whole title, from index 0 to its length, so all of it uses the light
        // Roboto font.
        s.setSpan(new TypefaceSpan(this, "fonts/Roboto-Light.ttf"), 0,
                s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setTitle(s);
        // The finish step in fillNextElement relies on this flag being false until the rebuilt
        // form is rendered.
        formBuilt=false;

        // Runs on every form change. It first copies all element values back into the attribute
        // list and the flag map. Then, only for a non-null attribute with hasAffect 1 whose value
        // was not cleared, it restarts this screen as an update form.
        mFormChangedListener  = new FormController.FormChangedListener() {
            @Override
            public void formChanged(final CreateAttributesResponse.Attribute attribute, boolean isClear) {
                updateAttributesListValues();
                if(attribute != null && attribute.getHasAffect() == 1) {
                    if(isClear) {
                        // A cleared value still refreshes the attribute list above but does not
                        // ask the server to recompute the form.
                        return;
                    }
                    UpdateAttributesRequest request = new UpdateAttributesRequest();
                    request.setApp(app.getApp());
                    request.setSessionId(User.getInstance().getSessionId());
                    request.setUserid(User.getInstance().getUserid());
                    // No record id is set because the record does not exist yet. The whole current
                    // attribute list is sent, together with the name of the attribute that
                    // changed.
                    request.setRecordId(null);
                    request.setAttributeList(createAttributesResponse.getAttributeList());
                    request.setChangedAttributeName(attribute.getAttributeName());
                    // In related-table mode the server also needs the child table, main table,
                    // relation and the parent's attributes to recompute the row.
                    if(isRtForm()) {
                        request.setChildTbName(rtCreateAttributesRequest.getChildTbName());
                        request.setMainTbName(rtCreateAttributesRequest.getMainTbName());
                        request.setRelation(rtCreateAttributesRequest.getRelation());
                        request.setParentAttributeList(parentAttributeList);
                    }
                    // The new instance gets everything it needs to rebuild the same state: the
                    // update request, chosen files and their slots, related changes, related-table
                    // context and the updated flags.
                    Intent intent = new Intent(CreateRecordActivity.this, CreateRecordActivity.class);
                    intent.putExtra("app", app);
                    intent.putExtra("update_form", true);
                    intent.putExtra("update_attr_request", request);
                    if(imagePaths != null) {
                        // putExtra needs a Serializable list, which a new ArrayList is whatever
                        // the field's runtime type.
                        intent.putExtra("imagepaths", new ArrayList<>(imagePaths));
                        intent.putExtra("pathDocMap", pathDocMap);
                    }
                    intent.putExtra("relatedObjectChanges", relatedObjectChanges);
                    if(isRtForm()) {
                        intent.putExtra("rtRequest", rtCreateAttributesRequest);
                        intent.putExtra("childtbatributeName", childTbAtributeName);
                        intent.putExtra("PARENTRECORDID", parentRecordId);
                        intent.putExtra("PARENTATTRIBUTESLIST", parentAttributeList);
                    }
                    intent.putExtra("updateattributemap", updateAttributeMap);

                    // The replacement instance appears without a transition.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    // Started for a result so this instance can forward the new instance's final
                    // result under REQUEST_UPDATE and finish.
                    startActivityForResult(intent, REQUEST_UPDATE);
                }
            }
        };
    }

    /**
     * Utils builds and shows the dialog. The previous reference is dropped, so only the newest
     * dialog can later be cancelled here.
     */
    private void showFormLoadProgressDialog(String message) {
        formLoadProgressDialog = Utils.createProgressDialog(this, getString(R.string.loading), message);
    }

    /**
     * Does nothing when no dialog has been shown yet.
     */
    private void hideFormLoadProgressDialog() {
        if (formLoadProgressDialog != null) {
            formLoadProgressDialog.cancel();
        }
    }

    /** Tells the user the session has timed out and goes back to login, clearing the task stack. */
    private void backToLoginOnSessionTimeout() {
        Toast.makeText(this, getString(R.string.session_timeout), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //remove the focus from attributes editbox and set the focus to the default element
        View viewToFocus = findViewById(R.id.create_record_lay);
        viewToFocus.requestFocus();
    }

    /**
     * A related-table form is identified only by the presence of the rtRequest extra.
     */
    private boolean isRtForm() {
        return rtCreateAttributesRequest != null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_record, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes temporary document files through Utils when this screen is destroyed.
        Utils.cleanTempDocFiles();
    }

    @Override
    public void onBackPressed() {
        // The back key goes through the same confirmation path as the Up button.
        goBack();
    }

    /**
     * Asks for confirmation only when isAnyDataSet finds user input. Otherwise it runs the
     * positive action directly by calling the listener with a null dialog, which positiveAction
     * never reads.
     */
    private void goBack() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    positiveAction();
                }
            }

            private void positiveAction() {
                // Returns to the parent screen with RESULT_OK. It also clears the related-table
                // rows and changes kept in User state, so they do not carry over into the next
                // form.
                Intent upIntent = NavUtils.getParentActivityIntent(CreateRecordActivity.this);
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                setResult(Activity.RESULT_OK, upIntent);
                finish();
                User.getInstance().setCurrRtLocalRecords(null);
                User.getInstance().setCurrRtRelatedObjectChangesOverServiceRecords(null);
            }
        };

        if(isAnyDataSet()) {
            Utils.createYesOrNoDialog(this,
                    getString(R.string.sure_to_exit),
                    listener)
                    .show();
        }else{
            listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /**
     * Turns the related-table changes into one record row for the parent list. Each attribute's
     * sequence is its position in the change list, and only the first four are marked for the list
     * view. For example, six changes give sequences 0 to 5, with isList "1" for 0 to 3 and "0" for
     * 4 and 5. The changes and the row go back as RELATEDCHANGES and LOCALRECORD.
     */
    private void goBackToRtRecords(ArrayList<RelatedObjectChange> changes) {
        RecordListResponse.Record record = new RecordListResponse.Record();
        List<RecordListResponse.Record.Attribute> attributes = new ArrayList<>();
        int i = 0;
        for (RelatedObjectChange change : changes) {
            RecordListResponse.Record.Attribute attr = new RecordListResponse.Record.Attribute();
            attr.setAttributeValue(change.getAttributeValue());
            attr.setDataType(change.getDataType());
            if(i < 4) {
                attr.setIsList("1");
            }else{
                attr.setIsList("0");
            }
            attr.setSequence(i);
            attr.setLabel(change.getLabel());
            attributes.add(attr);
            i++;
        }
        record.setAttributeList(attributes);
        Intent upIntent = NavUtils.getParentActivityIntent(CreateRecordActivity.this);
        upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        upIntent.putExtra("RELATEDCHANGES", changes);
        upIntent.putExtra("LOCALRECORD", record);
        setResult(Activity.RESULT_OK, upIntent);
        finish();
    }

    /**
     * Called from the outcome dialogs of finished, unassigned, created, closed and create-failed
     * saves, and when no attributes exist. It clears related-table state and asks the parent to
     * refresh through the update extra.
     */
    private void goBackAndUpdateDataSets() {
        User.getInstance().setCurrRtLocalRecords(null);
        User.getInstance().setCurrRtRelatedObjectChangesOverServiceRecords(null);
        Intent upIntent = NavUtils.getParentActivityIntent(CreateRecordActivity.this);
        upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        upIntent.putExtra("update", true);
        MaximobileApplication.get().setPageWillBeOpen(1);
        setResult(Activity.RESULT_OK, upIntent);
        finish();
    }

    /**
     * Returns true as soon as one element's attribute has its updated flag set, or any doc slot
     * holds a value in the model. Elements without a model are skipped. Doc slot values are the
     * file-count strings that fillDocPaths writes under the doc name.
     */
    private boolean isAnyDataSet() {
        for(int i = 0; i < formController.getSections().size(); i++) {
            for(int y = 0; y < formController.getSections().get(i).getElements().size(); y++) {
                FormElementController element = formController.getSections().get(i).getElements().get(y);
                FormModel model = element.getModel();
                if(model != null) {
                    CreateAttributesResponse.Attribute at = (CreateAttributesResponse.Attribute)element.getModel()
                            .getValue("create_attribute_" + element.getName());
                    if(at != null && at.getUpdated()) {
                        return true;
                    }
                }
            }
        }
        // Doc names double as model keys, so a slot with no chosen files has no value here.
        for (Doc doc : app.getDocs()) {
            if(formController.getModel().getValue(doc.getDocName()) != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                goBack();
                break;
        }
        return true;
    }

    /**
     * Builds the request for the status synonym domain from the current form values. It returns
     * null when the form is invalid or when no current app is set.
     */
    private SynonymDomainRequest getSynonymStatus(String recordId) {
        // Invalid input shows the validation errors and falls through to the final return of null.
        if (!formController.isValidInput()) {
            formController.showValidationErrors();
        }else {
            SynonymDomainRequest request = new SynonymDomainRequest();
            request.setApp(app.getApp());
            // The form builders pass null, so the request then carries no record id.
            if(recordId != null) {
                request.setRecordId(recordId);
            }
            request.setUserid(User.getInstance().getUserid());
            request.setSessionId(User.getInstance().getSessionId());

            // The domain id comes from the current app's change-status domain, not from the
            // attribute being built.
            App currApp = MaximobileApplication.get().getCurrentApp();
            if(currApp != null) {
                request.setDomainid(currApp.getChangeStatusDomainId());
            }else{
                return null;
            }

            //set field values
            List<UpdateRecordRequest.Attribute> attributeList = new ArrayList<>();
            // Unlike createRecord, every attribute is sent here, hidden or visible and updated or
            // not, so the server sees the whole form.
            for(int i = 0; i < formController.getSections().size(); i++) {
                for(int y = 0; y < formController.getSections().get(i).getElements().size(); y++) {
                    FormElementController element = formController.getSections().get(i).getElements().get(y);
                    CreateAttributesResponse.Attribute at = (CreateAttributesResponse.Attribute)element.getModel()
                            .getValue("create_attribute_" + element.getName());
                    if(at != null) {
                        UpdateRecordRequest.Attribute requestAttribute = new UpdateRecordRequest.Attribute();
                        requestAttribute.setAttributeName(at.getAttributeName());
                        requestAttribute.setDataType(at.getDataType());

                        // Pickers report their displayed text, and a DURATION time picker reports
                        // durationValue instead. A class structure sends the id stored under the
                        // element name plus "_id", or an explicit null when there is none.
                        if (element instanceof DatePickerController) {
                            requestAttribute.setAttributeValue(((DatePickerController) element).displayedValue());
                        } else if (element instanceof DateTimePickerController) {
                            requestAttribute.setAttributeValue(((DateTimePickerController) element).displayedValue());
                        } else if (element instanceof TimePickerController) {
                            if("DURATION".equals(requestAttribute.getDataType())) {
                                requestAttribute.setAttributeValue(((TimePickerController) element).durationValue() + "");
                            }else {
                                requestAttribute.setAttributeValue(((TimePickerController) element).displayedValue());
                            }
                        } else if (element instanceof ClassStructureController) {
                            Object classStructureId = element.getModel().getValue(element.getName() + "_id");
                            if(classStructureId != null) {
                                requestAttribute.setAttributeValue(classStructureId.toString());
                            }else{
                                requestAttribute.setAttributeValue(null);
                            }
                        } else {
                            // Other elements send the model value's string form. A null value
                            // leaves the attribute value unset.
                            if (element.getModel().getValue(element.getName()) != null) {
                                requestAttribute.setAttributeValue(element.getModel().getValue(element.getName()).toString());
                            }
                        }
                        attributeList.add(requestAttribute);
                    }
                }
            }
            request.setAttributeList(attributeList);
            // String.valueOf turns a missing STATUS value into the text "null".
            request.setAttributeValue(formController.getModel() != null ? String.valueOf(formController.getModel().getValue("STATUS")) : "");
            return request;
        }
        return null;
    }

    /**
     * Hides the keyboard, validates, and collects the attributes and related changes to send. It
     * then starts SaveRecordTask with no token and no dialog, so the task fetches a token and
     * shows its own progress dialog. Invalid input only shows the validation errors.
     */
    private void createRecord() {
        Utils.setKeyboardVisibility(CreateRecordActivity.this, false);
        if (formController.isValidInput()) {
            final UpdateRecordRequest request = new UpdateRecordRequest();
            request.setApp(appName);
            request.setSessionId(User.getInstance().getSessionId());
            request.setUserid(User.getInstance().getUserid());

            //set modified field values
            List<UpdateRecordRequest.Attribute> attributeList = new ArrayList<>();
            for(int i = 0; i < formController.getSections().size(); i++) {
                for(int y = 0; y < formController.getSections().get(i).getElements().size(); y++) {
                    FormElementController element = formController.getSections().get(i).getElements().get(y);
                    FormModel model = element.getModel();
                    if(model != null) {
                        CreateAttributesResponse.Attribute at = (CreateAttributesResponse.Attribute) model
                                .getValue("create_attribute_" + element.getName());
                        // Only visible attributes the user changed are sent. Hidden attributes and
                        // untouched ones stay out of the request.
                        if (at != null && at.getIsHidden() != 1 && at.getUpdated()) {
                            UpdateRecordRequest.Attribute requestAttribute = new UpdateRecordRequest.Attribute();
                            requestAttribute.setAttributeName(at.getAttributeName());
                            requestAttribute.setSpec(at.getSpec());
                            requestAttribute.setDataType(at.getDataType());

                            if (element instanceof DatePickerController) {
                                requestAttribute.setAttributeValue(((DatePickerController) element).displayedValue());
                            } else if(element instanceof DateTimePickerController) {
                                requestAttribute.setAttributeValue(((DateTimePickerController) element).displayedValue());
                            } else if (element instanceof TimePickerController) {
                                if("DURATION".equals(requestAttribute.getDataType())) {
                                    requestAttribute.setAttributeValue(((TimePickerController) element).durationValue() + "");
                                }else {
                                    requestAttribute.setAttributeValue(((TimePickerController) element).displayedValue());
                                }
                            } else if (element instanceof ClassStructureController) {
                                Object classStructureId = element.getModel().getValue(element.getName() + "_id");
                                if (classStructureId != null) {
                                    requestAttribute.setAttributeValue(classStructureId.toString());
                                }
                            } else {
                                if (element.getModel().getValue(element.getName()) != null) {
                                    requestAttribute.setAttributeValue(element.getModel().getValue(element.getName()).toString());
                                }
                            }
                            attributeList.add(requestAttribute);
                        }
                    }
                }
            }

            // Each collected attribute is copied field by field into a new list, and that copy is
            // what the request carries.
            List<UpdateRecordRequest.Attribute> copiedAttributes = new ArrayList<>();
            for (UpdateRecordRequest.Attribute requestAttribute : attributeList) {
                final UpdateRecordRequest.Attribute copy = new UpdateRecordRequest.Attribute();
                copy.setAttributeName(requestAttribute.getAttributeName());
                copy.setSpec(requestAttribute.getSpec());
                copy.setAttributeValue(requestAttribute.getAttributeValue());
                copy.setDataType(requestAttribute.getDataType());
                copiedAttributes.add(copy);
            }

            request.setAttributeList(copiedAttributes);

            // Related changes are mapped to DTOs with every field except the label. With no
            // pending changes the request's related list is left unset.
            List<RelatedObjectChangeDto> changeDtos = new ArrayList<>();
            if (relatedObjectChanges != null) {
                for (RelatedObjectChange roc : relatedObjectChanges) {
                    RelatedObjectChangeDto dto = new RelatedObjectChangeDto()
                            .setAttributeName(roc.getAttributeName())
                            .setAttributeValue(roc.getAttributeValue())
                            .setChildTbAtributeName(roc.getChildTbAtributeName())
                            .setChildTbName(roc.getChildTbName())
                            .setDataType(roc.getDataType())
                            .setInsertSequence(roc.getInsertSequence())
                            .setOperationType(roc.getOperationType())
                            .setRecordid(roc.getRecordid())
                            .setRelation(roc.getRelation());
                    changeDtos.add(dto);
                }
                request.setRelatedObjectList(changeDtos);
            }
            // The null token and null dialog tell the task to fetch a fresh token and to show its
            // own dialog.
            new SaveRecordTask(request, this, null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            formController.showValidationErrors();
        }
    }

    /**
     * Sends one create or workflow-step request and reacts to the response. The first instance
     * comes from createRecord. Each workflow action the user picks starts another instance that
     * carries the record ids, this instance's token and a dialog already on screen, so every
     * response in the chain is handled by the task that asked for it.
     */
    class SaveRecordTask extends AsyncTask<Void, Void, UpdateRecordResponse> {

        private UpdateRecordRequest createRecordRequest;
        private ProgressDialog progressDialog;
        private Context mContext;
        /**
         * A null token means doInBackground fetches one. The constructor always overwrites this
         * initial empty value.
         */
        private String updateToken="";
        /**
         * Both ids are taken from the response and put on the follow-up request when the user
         * picks a workflow action.
         */
        private String recordId = "";
        private String dbRecordId = "";

        public SaveRecordTask(UpdateRecordRequest createRecordRequest,
                              Context mContext,
                              String updateToken,
                              ProgressDialog progressDialog) {
            this.createRecordRequest = createRecordRequest;
            this.mContext = mContext;
            this.updateToken = updateToken;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A dialog is created only when the caller did not pass one in.
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(mContext, getString(R.string.wait),
                        getString(R.string.wait_for_create), true);
            }
        }

        @Override
        protected UpdateRecordResponse doInBackground(Void... nothing) {
            try {
                // A token fetch that fails authentication leaves an empty token, and the request
                // is still sent.
                if(updateToken ==null) {
                    try {
                        updateToken = WSHelper.getInstance().updateToken();
                    } catch (WSHelper.AuthException e) {
                        e.printStackTrace();
                        updateToken = "";
                    }
                }

                createRecordRequest.setUpdateToken(updateToken);
                // An id stored from an earlier response is put on the request, so a later submit
                // from the same screen carries the record id the server returned before.
                if (!TextUtils.isEmpty(MaximobileApplication.get().getRouteFailedRecordId())) {
                    createRecordRequest.setRecordid(MaximobileApplication.get().getRouteFailedRecordId());
                }

                // With files chosen, each one is uploaded first to its doc slot's URL. Any upload
                // that returns a failure status or throws aborts the whole save with a null
                // result, which onPostExecute reports as operation failed.
                if (Utils.isNotEmpty(imagePaths)) {
                    List<Doc> transferredDoclist = new ArrayList<>();
                    for (String path : imagePaths) {
                        Doc doc = pathDocMap.get(path);
                        // The extension keeps its dot, so "photo.jpg" gives ".jpg". A path with no
                        // dot makes substring throw, and the outer catch turns that into a null
                        // result.
                        String extension = path.substring((path.lastIndexOf(".")));
                        Uri fileUri = Uri.parse(path);

                        String mimeType = Utils.getExtension(fileUri.toString());

                        // The file is read from the path part of the parsed URI.
                        File file = new File(fileUri.getPath());

                        RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), file);

                        // Uploaded files are renamed to a timestamp, the file's place in this
                        // submit, and the original extension, so no two files of a submit share a name.
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        Date processDate = new Date();
                        // For the third path in the list with a .jpg file, the name is the
                        // timestamp followed by "_2.jpg". indexOf finds the first occurrence, and
                        // fillDocPaths never adds the same path twice.
                        String uploadFileName=format.format(processDate)+"_"+imagePaths.indexOf(path)+extension;

                        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", uploadFileName,fileBody);

                        // The upload's auth header has newline and carriage-return characters
                        // removed. The slot's URL tells the service where to store the file.
                        Call<Void> call = MaximobileApplication.get().getMaximobileService().uploadFile(Utils.getAuthHeaderVal().replace("\n","").replace("\r",""), filePart, User.getInstance().getUserid(), User.getInstance().getSessionId(), doc.getUrl());
                        try {
                            if (!call.execute().isSuccessful()) {
                                return null;
                            }

                            // The uploaded doc keeps the slot's app, type and change date but
                            // takes the new file name. Its URL is the slot URL followed by "/" and
                            // that name.
                            Doc transferredDoc = new Doc();
                            transferredDoc.setApp(doc.getApp());
                            transferredDoc.setDocName(uploadFileName);
                            transferredDoc.setDocType(doc.getDocType());
                            transferredDoc.setUrl((doc.getUrl()+"/"+uploadFileName));
                            transferredDoc.setChangeDate(doc.getChangeDate());

                            transferredDoclist.add(transferredDoc);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }

                    }
                    // The list of uploaded docs goes on the create request, which is sent only
                    // after all uploads succeed.
                    createRecordRequest.setDocList(transferredDoclist);
                    try {
                        // For a non-successful HTTP status Retrofit's body() is null, which
                        // onPostExecute reports as operation failed. An IOException also ends in a
                        // null result.
                        return MaximobileApplication.get().getMaximobileService().createRecord(Utils.getAuthHeaderVal(), createRecordRequest).execute().body();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                } else {
                    try {
                        return MaximobileApplication.get().getMaximobileService().createRecord(Utils.getAuthHeaderVal(), createRecordRequest).execute().body();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            } catch (Exception e) {
                // Any other exception, including a runtime error while preparing uploads, is
                // printed and yields a null response.
                e.printStackTrace();

            }
            return null;
        }

        /**
         * The transactions from the latest response and the position of the one being shown. The
         * index starts at -1, so the first processNextTransaction call lands on index 0.
         */
        private List<UpdateRecordResponse.Transaction> currTransactions;
        private int currTransactionIndex = -1;

        @Override
        protected void onPostExecute(final UpdateRecordResponse response) {
            // The dialog is cancelled before any outcome dialog is shown, whether this task
            // created it or received it.
            progressDialog.cancel();
            if (response != null) {
                // The record ids are kept for follow-up workflow requests. The record id is also
                // stored in the application, so a later submit from this screen reuses it.
                recordId = response.getRecordid();
                MaximobileApplication.get().setRouteFailedRecordId(recordId);
                dbRecordId = response.getDbRecordid();
                // A 401 here only shows a toast and keeps the user on the form.
                if ("401".equals(response.getResponseCode())) {
                    Toast.makeText(CreateRecordActivity.this, "401", Toast.LENGTH_LONG).show();
                } else if ("2000".equals(response.getResponseCode())) {
                    // The info and input statuses all hand the transaction list to
                    // processNextTransaction, which presents the transactions one after another.
                    if ("NEW-INFO".equals(response.getUpdateStatus())
                            || "NEW-INPUT".equals(response.getUpdateStatus())) {
                        currTransactions = response.getTransactionsList();
                        processNextTransaction();
                    } else if (response.getUpdateStatus().equals("INITIATE-INPUT")) {
                        currTransactions = response.getTransactionsList();
                        processNextTransaction();
                    } else if (response.getUpdateStatus().equals("INITIATE-INFO")) {
                        currTransactions = response.getTransactionsList();
                        processNextTransaction();
                    } else if (response.getUpdateStatus().equals("INITIATE-FINISHED")) {
                        HashMap<String, String> dimensions = new HashMap<>();
                        dimensions.put("app", app.getApp());
                        dimensions.put("userid", User.getInstance().getUserid());
                        TrackHelper.track().event("RECORD_INITIATED", app.getApp()).with(MaximobileApplication.get().getTracker());
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                goBackAndUpdateDataSets();
                            }
                        };

                        Utils.createAlertDialog(CreateRecordActivity.this,
                                getString(R.string.congratulations),
                                String.format(getString(R.string.route_initiate_finished),response.getRecordid() ),
                                listener).show();
                    } else if (response.getUpdateStatus().equals("ROUTE-INFO")) {
                        currTransactions = response.getTransactionsList();
                        processNextTransaction();
                    } else if (response.getUpdateStatus().equals("ROUTE-INPUT")) {
                        currTransactions = response.getTransactionsList();
                        processNextTransaction();
                    } else if(response.getUpdateStatus().equals("ROUTE-FINISHED")) {
                        HashMap<String, String> dimensions = new HashMap<>();
                        dimensions.put("app", app.getApp());
                        dimensions.put("userid", User.getInstance().getUserid());
                        TrackHelper.track().event("RECORD_ROUTED", app.getApp()).with(MaximobileApplication.get().getTracker());
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                goBackAndUpdateDataSets();
                            }
                        };

                        Utils.createAlertDialog(CreateRecordActivity.this,
                                getString(R.string.congratulations),
                                String.format(getString(R.string.route_initiate_finished),response.getRecordid() ),
                                listener).show();
                    } else if(response.getUpdateStatus().equals("ROUTE-NOASSIGN")) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                goBackAndUpdateDataSets();
                            }
                        };
                        Utils.createAlertDialog(CreateRecordActivity.this,
                                getString(R.string.info), getString(R.string.route_route_noassign), listener).show();
                    } else if(response.getUpdateStatus().equals("CREATED")) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                goBackAndUpdateDataSets();
                            }
                        };
                        Utils.createAlertDialog(CreateRecordActivity.this,
                                getString(R.string.congratulations), String.format(getString(R.string.record_created), response.getRecordid()), listener).show();
                        HashMap<String, String> dimensions = new HashMap<>();
                        dimensions.put("app", app.getApp());
                        dimensions.put("userid", User.getInstance().getUserid());
                        TrackHelper.track().event("NEW_RECORD_CREATED", app.getApp()).with(MaximobileApplication.get().getTracker());
                    } else if(response.getUpdateStatus().equals("CLOSED")) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                goBackAndUpdateDataSets();
                            }
                        };
                        Utils.createAlertDialog(CreateRecordActivity.this,
                                getString(R.string.info), getString(R.string.route_closed), listener).show();
                    } else if(response.getUpdateStatus().equals("CREATE-FAILED")) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                goBackAndUpdateDataSets();
                            }
                        };
                        Utils.createAlertDialog(CreateRecordActivity.this,
                                getString(R.string.info), getString(R.string.create_failed), listener).show();
                    } else {
                        HashMap<String, String> dimensions = new HashMap<>();
                        dimensions.put("app", app.getApp());
                        dimensions.put("userid", User.getInstance().getUserid());
                        TrackHelper.track().event("NEW_RECORD_CREATED", app.getApp()).with(MaximobileApplication.get().getTracker());
                    }
                } else {
                    // A rejected response shows the server's explanation, or an empty message when
                    // there is none, and keeps the form open.
                    String message = !TextUtils.isEmpty(response.getResponseExplanation())
                            ? response.getResponseExplanation()
                            : "";
                    Utils.createAlertDialog(CreateRecordActivity.this,
                            getString(R.string.info), message, null).show();
                }
            } else {
                // A null response, from a failed upload, an exception or an empty body, shows a
                // generic failure.
                Utils.createAlertDialog(CreateRecordActivity.this,
                        getString(R.string.info), getString(R.string.operation_failed), null).show();
            }
        }

        /**
         * Advances currTransactionIndex and handles that transaction, returning once the list is
         * exhausted. An INTERACTION waits for its dialog to be closed before moving on. An INPUT
         * or TASK shows its inputs as an action sheet and moves on at once. Any other type is
         * skipped. For example, with INTERACTION then INPUT, the first call shows the dialog and
         * its click shows the sheet.
         */
        private void processNextTransaction() {
            if (!(++currTransactionIndex < currTransactions.size())) {
                return;
            }

            final UpdateRecordResponse.Transaction transaction = currTransactions.get(currTransactionIndex);

            // Inputs are sorted by sequence so the button order, and the index the sheet reports,
            // follow that order.
            if (transaction.getInputsList() != null) {
                Collections.sort(transaction.getInputsList(),
                        new Comparator<UpdateRecordResponse.Transaction.Input>() {
                            @Override
                            public int compare(UpdateRecordResponse.Transaction.Input first, UpdateRecordResponse.Transaction.Input second) {
                                return first.getSequence().compareTo(second.getSequence());
                            }
                        });
            }

            if (transaction.getType().equals("INTERACTION")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        processNextTransaction();
                    }
                };
                Utils.createAlertDialog(CreateRecordActivity.this,
                        transaction.getTitle(),
                        transaction.getMessage(),
                        listener).show();
            } else if (transaction.getType().equals("INPUT") || transaction.getType().equals("TASK")) {
                List<String> inputNames = new ArrayList<>();
                for (UpdateRecordResponse.Transaction.Input action : transaction.getInputsList()) {
                    inputNames.add(action.getName());
                }
                ActionSheet.createBuilder(CreateRecordActivity.this, getSupportFragmentManager())
                        .setCancelButtonTitle(getString(R.string.cancel))
                        .setOtherButtonTitles(inputNames.toArray(new String[inputNames.size()]))
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                // The clicked button's index maps back to the input at the same
                                // position in the sorted list.
                                final UpdateRecordResponse.Transaction.Input input = transaction.getInputsList().get(index);

                                // The follow-up request names the record, the workflow transaction
                                // and the chosen action, and carries no attributes.
                                final UpdateRecordRequest request = new UpdateRecordRequest();
                                request.setUserid(User.getInstance().getUserid());
                                request.setSessionId(User.getInstance().getSessionId());
                                request.setApp(app.getApp());
                                request.setRecordid(recordId);
                                request.setDbRecordid(dbRecordId);
                                request.setWfTransid(transaction.getWfTransactionId());
                                request.setActionid(input.getActionId());

                                // This dialog is handed to the new task, which cancels it when its
                                // response arrives.
                                ProgressDialog progress = ProgressDialog.show(CreateRecordActivity.this, getString(R.string.wait),
                                        getString(R.string.wait_for_route), true);
                                // The new task reuses this task's token, so it does not fetch
                                // another.
                                new SaveRecordTask(request ,
                                        mContext,
                                        updateToken,
                                        progress
                                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .show();
                processNextTransaction();
            } else {
                processNextTransaction();
            }
        }
    }


    /**
     * Builds the element for the next attribute of a fresh form and continues the walk. Plain
     * types and table lookups call this method again directly. Class-structure, ALN, numeric and
     * synonym lookups start a task whose onPostExecute calls back here. Past the last attribute it
     * adds related-object and doc elements, renders the section, adds the submit or add button and
     * hides the loading dialog. Exceptions are logged.
     */
    private void createNextElement(final FormSectionController defaultSection) {
        try {
            currIndex++;
            // Reaching the list size means every attribute has been handled, so the finish step
            // runs.
            if (currIndex >= createAttributesResponse.getAttributeList().size()) {
                addRelatedObjectsToFormSection(defaultSection);
                addDocElementsToFormSection(defaultSection);
                formController.addSection(defaultSection);
                ViewGroup viewroot = findViewById(R.id.create_record_lay);
                formController.addFormElementsToView(viewroot);
                // In related-table mode the button builds local changes instead of saving, and
                // returns to the parent only when at least one changed attribute was found.
                if(isRtForm()) {
                    Button addButton = new Button(this);
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<RelatedObjectChange> relatedChanges = createLocalRtRecord();
                            if (relatedChanges.size() > 0) {
                                goBackToRtRecords(relatedChanges);
                            }
                        }
                    });
                    addButton.setBackgroundColor(getResources().getColor(R.color.formgreen));
                    addButton.setText(getString(R.string.add));
                    addButton.setTextSize(20);
                    addButton.setTypeface(Utils.loadFontTypeface(this, "fonts/Roboto-Light.ttf"));
                    addButton.setAllCaps(false);
                    viewroot.addView(addButton);
                }else {
                    Button button = new Button(this);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createRecord();
                        }
                    });
                    button.setBackgroundColor(getResources().getColor(R.color.formgreen));
                    button.setText(getString(R.string.submit));
                    button.setTextColor(Color.WHITE);
                    button.setTextSize(20);
                    button.setTypeface(Utils.loadFontTypeface(this, "fonts/Roboto-Light.ttf"));
                    button.setAllCaps(false);
                    viewroot.addView(button);
                }
                // Values are copied into the attribute list once here, so the list matches the
                // rendered form before any change.
                updateAttributesListValues();
                hideFormLoadProgressDialog();
                return;
            }

            CreateAttributesResponse.Attribute attribute = createAttributesResponse.getAttributeList().get(currIndex);
            // List mode is the default. Only "SEARCH" switches to search mode; a null or unknown
            // value keeps list mode.
            boolean isList = true;
            if(attribute.getSearchOrList() != null) {
                if (attribute.getSearchOrList().equals("SEARCH")) {
                    isList = false;
                } else if (attribute.getSearchOrList().equals("LIST")) {
                    isList = true;
                }
            }
            String lookupType = attribute.getLookupType();
            // CLASSSTRUCTURE is checked before the domain id, so it applies even without a lookup
            // domain id.
            if ("CLASSSTRUCTURE".equals(lookupType)) {
                new ClassStructureTask(defaultSection, attribute, isList)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (attribute.getLookupDomainId() != null) {
                final String lookupDomainId = attribute.getLookupDomainId();

                // ALN lookups go through AlnDomainTask's default serial executor, while the other
                // domain tasks use the thread pool.
                if (lookupType.equals("ALN")) {
                    new AlnDomainTask(lookupDomainId, defaultSection, attribute, isList)
                            .execute();
                } else if (lookupType.equals("NUMERIC")) {
                    new NumericDomainTask(lookupDomainId, defaultSection, attribute, isList, false)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (lookupType.equals("NUMERICRANGE")
                        || lookupType.equals("NUMRANGE")) {
                    new NumericDomainTask(lookupDomainId, defaultSection, attribute, isList, true)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (lookupType.equals("SYNONYM")) {
                    // The section is added to the form controller only when the build finishes, so
                    // the form-value loop in getSynonymStatus finds no sections at this point. The
                    // request is null when the form is invalid or no current app is set.
                    final SynonymDomainRequest statusRequest = getSynonymStatus(null);
                    new SynonymDomainTask(lookupDomainId, defaultSection,
                            attribute, isList, statusRequest)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (lookupType.equals("CROSSOVER")
                        || lookupType.equals("TABLE")) {
                    final String fieldName = attribute.getAttributeName();
                    String label = attribute.getAttributeLabel();
                    // isRequired 1 makes the field mandatory, and isReadonly 0 makes it editable.
                    boolean ismandatory = attribute.getIsRequired() == 1 ? true : false;
                    boolean isEnabled = attribute.getIsReadonly() == 0 ? true : false;

                    final TableDomainRequest request = new TableDomainRequest();
                    request.setApp(attribute.getApp());
                    request.setAttributename(attribute.getAttributeName());
                    request.setDomainid(attribute.getLookupDomainId());
                    request.setUserid(User.getInstance().getUserid());
                    request.setSessionId(User.getInstance().getSessionId());
                    // The lookup fields are copied into a new list, and the filter values start
                    // empty. The spec flag is sent as 1 or 0.
                    request.setLookupFields(new ArrayList<>(attribute.getLookupFields()));
                    request.setSpec(attribute.getSpec() ? 1 : 0);
                    request.setFilterValues(new ArrayList<>());

                    final TableDomainController controller = new TableDomainController(this,
                            fieldName,
                            label,
                            ismandatory,
                            isEnabled,
                            request,
                            new ArrayList<>(attribute.getFilterFields()),
                            attribute.getLookupFields(),
                            attribute.getAttributeValue(),
                            !isList, formController, attribute.getIsBarkod());
                    // Search mode takes a minimum character count when the attribute has one.
                    if(!isList) {
                        controller.setMaxInputSize(attribute.getMaxInputSize());
                        if (!TextUtils.isEmpty(attribute.getMinSearchCharCount())) {
                            // The minimum count is parsed with Integer.parseInt, so a non-numeric
                            // value throws and is caught by this method's catch.
                            controller.setMinSearchCount(Integer.parseInt(attribute.getMinSearchCharCount()));
                        }
                    }
                    // The controller holds this same request object, so the parent fields set here
                    // are on the request it was given.
                    if(isRtForm()) {
                        request.setParentAttributeList(parentAttributeList);
                        request.setParentRecordId(parentRecordId);
                        request.setMainTbName(rtCreateAttributesRequest.getMainTbName());
                        request.setChildTbName(rtCreateAttributesRequest.getChildTbName());
                        request.setRelation(rtCreateAttributesRequest.getRelation());
                    }
                    // Stored under the create_attribute_ key so submit and value-copy code can
                    // find the definition by element name.
                    formController.getModel().setValue("create_attribute_" + attribute.getAttributeName(), attribute);
                    controller.setHidden(attribute.getIsHidden() == 1);
                    defaultSection.addElement(controller);
                    createNextElement(defaultSection);
                } else {
                    // A lookup type with a domain id but no matching branch is logged and skipped
                    // without adding an element.
                    Log.i("LOOKUPDOMAINID",lookupType);
                    createNextElement(defaultSection);
                }
            } else {
                // Without a lookup domain, the data type picks the element. The walk continues
                // from here only when a data type is present.
                if (!TextUtils.isEmpty(attribute.getDataType())) {
                    String dataType = attribute.getDataType();
                    if (dataType.equals("DATE")) {
                        String fieldName = attribute.getAttributeName();
                        String label = attribute.getAttributeLabel();
                        boolean ismandatory = attribute.getIsRequired() == 1 ? true : false;
                        boolean isEnabled = attribute.getIsReadonly() == 0 ? true : false;
                        // Dates are displayed as day, short month and year in the device locale.
                        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("d MMM yyyy", Locale.getDefault());
                        DatePickerController dateElement = new DatePickerController(this, fieldName, label, ismandatory, isEnabled, formatter);
                        // "Before" caps the picker at the current moment, and "After" starts it
                        // there.
                        if(attribute.getDateRestrict() != null) {
                            if(attribute.getDateRestrict().equals("Before")) {
                                dateElement.setMaxDate(new Date());
                            }else if(attribute.getDateRestrict().equals("After")){
                                dateElement.setMinDate(new Date());
                            }
                        }
                        formController.getModel().setValue("create_attribute_" + fieldName, attribute);
                        dateElement.setHidden(attribute.getIsHidden() == 1 ? true : false);
                        defaultSection.addElement(dateElement);
                    } else if (dataType.equals("DATETIME")) {
                        String fieldName = attribute.getAttributeName();
                        String label = attribute.getAttributeLabel();
                        boolean ismandatory = attribute.getIsRequired() == 1 ? true : false;
                        boolean isEnabled = attribute.getIsReadonly() == 0 ? true : false;
                        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault());
                        DateTimePickerController dateTimeElement = new DateTimePickerController(this, fieldName, label, ismandatory, isEnabled, formatter, getSupportFragmentManager());
                        if(attribute.getDateRestrict() != null) {
                            if(attribute.getDateRestrict().equals("Before")) {
                                dateTimeElement.setMaxDate(new Date());
                            }else if(attribute.getDateRestrict().equals("After")){
                                dateTimeElement.setMinDate(new Date());
                            }
                        }
                        formController.getModel().setValue("create_attribute_" + fieldName, attribute);
                        dateTimeElement.setHidden(attribute.getIsHidden() == 1 ? true : false);
                        defaultSection.addElement(dateTimeElement);
                    } else if (dataType.equals("TIME")) {
                        String fieldName = attribute.getAttributeName();
                        String label = attribute.getAttributeLabel();
                        boolean ismandatory = attribute.getIsRequired() == 1 ? true : false;
                        boolean isEnabled = attribute.getIsReadonly() == 0 ? true : false;
                        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("HH:mm");
                        TimePickerController timeElement = new TimePickerController(this, fieldName, label, ismandatory, isEnabled, formatter);
                        formController.getModel().setValue("create_attribute_" + fieldName, attribute);
                        timeElement.setHidden(attribute.getIsHidden() == 1 ? true : false);
                        defaultSection.addElement(timeElement);
                    } else if (dataType.equals("DURATION")) {
                        String fieldName = attribute.getAttributeName();
                        String label = attribute.getAttributeLabel();
                        boolean ismandatory = attribute.getIsRequired() == 1 ? true : false;
                        boolean isEnabled = attribute.getIsReadonly() == 0 ? true : false;
                        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("HH:mm");
                        TimePickerController durationElement = new TimePickerController(this, fieldName,
                                label,
                                ismandatory,
                                isEnabled,
                                formatter);
                        formController.getModel().setValue("create_attribute_" + fieldName, attribute);
                        // A fresh form prefills only durations. The other plain types start empty
                        // here.
                        if (!TextUtils.isEmpty(attribute.getAttributeValue())) {
                            try {
                                // the value is a fraction of a day
                                double d = Double.parseDouble(attribute.getAttributeValue());
                                // For 0.0625 of a day: 0.0625 × 1440 = 90 minutes, so hours is 1
                                // and minutes is 90 − 60 = 30, and "1:30" parses as 01:30.
                                int hours = (int) (d * 60 * 24 / 60);
                                int minutes = (int) ((d * 60 * 24 - (hours * 60)));
                                try {
                                    formController.getModel().setValue(fieldName, formatter.parse(hours + ":" + minutes));
                                } catch (NumberFormatException e) {
                                    Log.i("ROUTE ACTIVITY", "Not double parseable string");
                                } catch (ParseException pe) {
                                    pe.printStackTrace();
                                }
                            } catch (NumberFormatException e) {
                                Log.i("ROUTE ACTIVITY", "Not double parseable string");
                            }
                        }
                        durationElement.setHidden(attribute.getIsHidden() == 1 ? true : false);
                        defaultSection.addElement(durationElement);
                    } else if (dataType.equals("YORN")) {
                        String fieldName = attribute.getAttributeName();
                        String label = attribute.getAttributeLabel();
                        boolean isMandatory = attribute.getIsRequired() == 1 ? true : false;
                        boolean isEnabled = attribute.getIsReadonly() == 0 ? true : false;
                        // A fresh switch is given no initial value.
                        SwitchController switchElement = new SwitchController(this, fieldName, label, isMandatory, isEnabled, null);
                        formController.getModel().setValue("create_attribute_" + fieldName, attribute);
                        switchElement.setHidden(attribute.getIsHidden() == 1 ? true : false);
                        defaultSection.addElement(switchElement);
                    } else {
                        String fieldName = attribute.getAttributeName();
                        String label = attribute.getAttributeLabel();
                        boolean isEnabled = attribute.getIsReadonly() == 0 ? true : false;
                        // Data types not matched below keep input type 0.
                        int inputType = 0;
                        int scale = attribute.getScale();

                        // map the data type to an input type of the text field
                        if (dataType.equals("ALN")) {
                            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                        } else {
                            if (dataType.equals("UPPER")) {
                                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                            } else if (dataType.equals("LOWER")) {
                                inputType = -100;
                            } else if (dataType.equals("AMOUNT") || dataType.equals("FLOAT")|| dataType.equals("DECIMAL")) {
                                inputType = InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER;
                            } else if (dataType.equals("INTEGER")|| dataType.equals("SMALLINT")) {
                                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                            } else if(dataType.equals("LONGALN")|| dataType.equals("BLOB")|| dataType.equals("CLOB")) {
                                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                            }
                        }

                        boolean ismandatory = attribute.getIsRequired() == 1 ? true : false;
                        // The maximum input size and scale from the attribute go to the text
                        // field.
                        EditTextController textElement = new EditTextController(this, fieldName, label, null, ismandatory,
                                isEnabled, inputType, attribute.getMaxInputSize(), scale);
                        formController.getModel().setValue("create_attribute_" + fieldName, attribute);
                        textElement.setHidden(attribute.getIsHidden() == 1 ? true : false);
                        defaultSection.addElement(textElement);
                    }
                    createNextElement(defaultSection);
                }
            }
        }catch(Exception e) {
            Log.e("FORM_EXCEPTION", "exception occured", e);
        }
    }

    /**
     * Copies each element's current value back into its attribute and records its updated flag in
     * updateAttributeMap. Pickers give their displayed text, DURATION gives durationValue, and a
     * class structure sets both id and display text only when both are present. Other elements
     * take the model value's string form, and a null model value leaves the attribute's previous
     * value.
     */
    private void updateAttributesListValues() {
        for(int i = 0; i < formController.getSections().size(); i++) {
            for(int y = 0; y < formController.getSections().get(i).getElements().size(); y++) {
                FormElementController element = formController.getSections().get(i).getElements().get(y);
                FormModel model = element.getModel();
                if(model != null) {
                    CreateAttributesResponse.Attribute attribute = (CreateAttributesResponse.Attribute) model
                            .getValue("create_attribute_" + element.getName());
                    if (attribute != null) {
                        updateAttributeMap.put(attribute.getAttributeName(), attribute.getUpdated());
                        if (element instanceof DatePickerController) {
                            attribute.setAttributeValue(((DatePickerController) element).displayedValue());
                        } else if (element instanceof DateTimePickerController) {
                            attribute.setAttributeValue(((DateTimePickerController) element).displayedValue());
                        } else if (element instanceof TimePickerController) {
                            if ("DURATION".equals(attribute.getDataType())) {
                                attribute.setAttributeValue(((TimePickerController) element).durationValue() + "");
                            } else {
                                attribute.setAttributeValue(((TimePickerController) element).displayedValue());
                            }
                        } else if (element instanceof ClassStructureController) {
                            Object classStructureId = element.getModel().getValue(element.getName() + "_id");
                            Object displayValue = element.getModel().getValue(element.getName() );
                            if (classStructureId != null && displayValue != null) {
                                attribute.setClassstructureid(classStructureId.toString());
                                attribute.setAttributeValue( displayValue.toString() );
                            }
                        } else {
                            if (element.getModel().getValue(element.getName()) != null) {
                                attribute.setAttributeValue(element.getModel().getValue(element.getName()).toString());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does the same walk as createNextElement for a form rebuilt from an update response. Each
     * element is prefilled from its attribute's value. The finish step also applies the clear list
     * and removes cleared related-table rows before copying values back and marking the form
     * built.
     */
    private void fillNextElement(final FormSectionController defaultSection) {
        currIndex++;
        if (currIndex >= createAttributesResponse.getAttributeList().size()) {
            // The formBuilt flag protects against finishing twice. Async domain tasks also call
            // back into this method, so without it a second finish would render the form twice.
            if(!formBuilt) {
                addRelatedObjectsToFormSection(defaultSection);
                addDocElementsToFormSection(defaultSection);
                formController.addSection(defaultSection);
                ViewGroup viewroot = findViewById(R.id.create_record_lay);
                formController.addFormElementsToView(viewroot);
                if(isRtForm()) {
                    Button addButton = new Button(this);
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<RelatedObjectChange> relatedChanges = createLocalRtRecord();
                            if (relatedChanges.size() > 0) {
                                goBackToRtRecords(relatedChanges);
                            }
                        }
                    });
                    addButton.setBackgroundColor(getResources().getColor(R.color.formgreen));
                    addButton.setText(getString(R.string.add));
                    addButton.setTextColor(Color.WHITE);
                    addButton.setTextSize(20);
                    addButton.setTypeface(Utils.loadFontTypeface(this, "fonts/Roboto-Light.ttf"));
                    addButton.setAllCaps(false);
                    viewroot.addView(addButton);
                }else {
                    Button button = new Button(this);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createRecord();
                        }
                    });
                    button.setBackgroundColor(getResources().getColor(R.color.formgreen));
                    button.setText(getString(R.string.submit));
                    button.setTextColor(Color.WHITE);
                    button.setTextSize(20);
                    button.setTypeface(Utils.loadFontTypeface(this, "fonts/Roboto-Light.ttf"));
                    button.setAllCaps(false);
                    viewroot.addView(button);
                }

                // Clearing runs after the elements are on screen, and refreshElements in
                // clearAttributeValues redraws them with the null values.
                clearAttributeValues(clearList);
                clearRtValues();

                updateAttributesListValues();
                formBuilt = true;
                hideFormLoadProgressDialog();
            }
            return;
        }

        final CreateAttributesResponse.Attribute attribute = createAttributesResponse.getAttributeList().get(currIndex);
        boolean isList = true;
        if(attribute.getSearchOrList() != null) {
            if (attribute.getSearchOrList().equals("SEARCH")) {
                isList = false;
            } else if (attribute.getSearchOrList().equals("LIST")) {
                isList = true;
            }
        }
        String lookupType = attribute.getLookupType();
        // The effectively final copy is passed to the domain tasks.
        final boolean finalIsList = isList;
        if ("CLASSSTRUCTURE".equals(lookupType)) {
            new ClassStructureTask(defaultSection, attribute, finalIsList)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (attribute.getLookupDomainId() != null) {
            final String lookupDomainId = attribute.getLookupDomainId();
            if (lookupType.equals("NUMERIC")) {
                new NumericDomainTask(lookupDomainId, defaultSection, attribute, finalIsList, false)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (lookupType.equals("NUMERICRANGE")
                    || lookupType.equals("NUMRANGE")) {
                new NumericDomainTask(lookupDomainId, defaultSection, attribute, finalIsList, true)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (lookupType.equals("SYNONYM")) {
                final SynonymDomainRequest statusRequest = getSynonymStatus(null);
                new SynonymDomainTask(lookupDomainId, defaultSection,
                        attribute, finalIsList, statusRequest)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (lookupType.equals("CROSSOVER")
                    || lookupType.equals("TABLE")) {
                String fieldName = attribute.getAttributeName();
                String label = attribute.getAttributeLabel();
                boolean ismandatory = attribute.getIsRequired() == 1 ? true : false;

                final TableDomainRequest request = new TableDomainRequest();
                request.setApp(attribute.getApp());
                request.setAttributename(attribute.getAttributeName());
                request.setDomainid(attribute.getLookupDomainId());
                request.setUserid(User.getInstance().getUserid());
                request.setSessionId(User.getInstance().getSessionId());
                request.setLookupFields(new ArrayList<>(attribute.getLookupFields()));
                request.setSpec(attribute.getSpec() ? 1 : 0);
                request.setFilterValues(new ArrayList<>());

                final TableDomainController controller = new TableDomainController(this,
                        fieldName,
                        label,
                        ismandatory,
                        attribute.getIsReadonly() == 0,
                        request,
                        new ArrayList<>(attribute.getFilterFields()),
                        attribute.getLookupFields(),
                        attribute.getAttributeValue(),
                        !finalIsList, formController, attribute.getIsBarkod());
                if(!finalIsList) {
                    controller.setMaxInputSize(attribute.getMaxInputSize());
                    if (!TextUtils.isEmpty(attribute.getMinSearchCharCount())) {
                        controller.setMinSearchCount(Integer.parseInt(attribute.getMinSearchCharCount()));
                    }
                }
                if(isRtForm()) {
                    request.setParentAttributeList(parentAttributeList);
                    request.setParentRecordId(parentRecordId);
                    request.setMainTbName(rtCreateAttributesRequest.getMainTbName());
                    request.setChildTbName(rtCreateAttributesRequest.getChildTbName());
                    request.setRelation(rtCreateAttributesRequest.getRelation());
                }
                formController.getModel().setValue("create_attribute_" + attribute.getAttributeName(), attribute);
                // Unlike the fresh form, the table element's model value is set to the attribute's
                // value so the existing selection shows.
                formController.getModel().setValue(fieldName, attribute.getAttributeValue());
                controller.setHidden(attribute.getIsHidden() == 1 ? true : false);
                defaultSection.addElement(controller);
                fillNextElement(defaultSection);
            } else if (lookupType.equals("ALN")) {
                new AlnDomainTask(lookupDomainId, defaultSection, attribute, finalIsList)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Log.i("LOOKUPDOMAINID",lookupType);
                fillNextElement(defaultSection);
            }

        } else {
            if (!TextUtils.isEmpty(attribute.getDataType())) {
                String dataType = attribute.getDataType();
                if (dataType.equals("DATE")) {
                    String fieldName = attribute.getAttributeName();
                    String label = attribute.getAttributeLabel();
                    boolean ismandatory = attribute.getIsRequired() == 1 ? true : false;
                    boolean isEnabled = attribute.getIsReadonly() == 0 ? true : false;
                    java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("d MMM yyyy", Locale.getDefault());
                    DatePickerController dateElement = new DatePickerController(this, fieldName, label, ismandatory, isEnabled, formatter);
                    if(attribute.getDateRestrict() != null) {
                        if(attribute.getDateRestrict().equals("Before")) {
                            dateElement.setMaxDate(new Date());
                        }else if(attribute.getDateRestrict().equals("After")){
                            dateElement.setMinDate(new Date());
                        }
                    }
                    formController.getModel().setValue("create_attribute_" + fieldName, attribute);

                    // A value that parses as a long is taken as epoch milliseconds. Anything else
                    // goes through DatePickerController's converter for sent date strings.
                    if (!TextUtils.isEmpty(attribute.getAttributeValue())) {
                        try {
                            long d = Long.parseLong(attribute.getAttributeValue());
                            Date date = new Date(d);
                            formController.getModel().setValue(fieldName, date);
                        } catch (NumberFormatException e) {
                            Date date = DatePickerController.convertSentDateStringToOriginalDateValue(attribute.getAttributeValue());
                            formController.getModel().setValue(fieldName, date);
                        }
                    }
                    dateElement.setHidden(attribute.getIsHidden() == 1 ? true : false);
                    defaultSection.addElement(dateElement);
                } else if (dataType.equals("DATETIME")) {
                    String fieldName = attribute.getAttributeName();
                    String label = attribute.getAttributeLabel();
                    boolean ismandatory = attribute.getIsRequired() == 1 ? true : false;
                    boolean isEnabled = attribute.getIsReadonly() == 0 ? true : false;
                    java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault());
                    DateTimePickerController dateTimeElement = new DateTimePickerController(this, fieldName, label, ismandatory, isEnabled, formatter, getSupportFragmentManager());
                    if(attribute.getDateRestrict() != null) {
                        if(attribute.getDateRestrict().equals("Before")) {
                            dateTimeElement.setMaxDate(new Date());
                        }else if(attribute.getDateRestrict().equals("After")){
                            dateTimeElement.setMinDate(new Date());
                        }
                    }
                    formController.getModel().setValue("create_attribute_" + fieldName, attribute);
                    // Date-times follow the same rule as dates: epoch milliseconds first, then the
                    // picker's own string converter.
                    if (!TextUtils.isEmpty(attribute.getAttributeValue())) {
                        try {
                            long d = Long.parseLong(attribute.getAttributeValue());
                            Date date = new Date(d);
                            formController.getModel().setValue(fieldName, date);
                        } catch (NumberFormatException e) {
                            Date date = DateTimePickerController.convertSentDateStringToOriginalDateValue(attribute.getAttributeValue());
                            formController.getModel().setValue(fieldName, date);
                        }
                    }

                    dateTimeElement.setHidden(attribute.getIsHidden() == 1 ? true : false);
                    defaultSection.addElement(dateTimeElement);
                } else if (dataType.equals("TIME")) {
                    String fieldName = attribute.getAttributeName();
                    String label = attribute.getAttributeLabel();
                    boolean ismandatory = attribute.getIsRequired() == 1 ? true : false;
                    boolean isEnabled = attribute.getIsReadonly() == 0 ? true : false;
                    java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("HH:mm");
                    TimePickerController timeElement = new TimePickerController(this, fieldName, label, ismandatory, isEnabled, formatter);
                    formController.getModel().setValue("create_attribute_" + fieldName, attribute);
                    // Times follow the same rule as dates: epoch milliseconds first, then the
                    // picker's string converter.
                    if (!TextUtils.isEmpty(attribute.getAttributeValue())) {
                        try {
                            long d = Long.parseLong(attribute.getAttributeValue());
                            Date date = new Date(d);
                            formController.getModel().setValue(fieldName, date);
                        } catch (NumberFormatException e) {
                            Date date = TimePickerController.convertSentDateStringToOriginalDateValue(attribute.getAttributeValue());
                            formController.getModel().setValue(fieldName, date);
                        }
                    }
                    timeElement.setHidden(attribute.getIsHidden() == 1 ? true : false);
                    defaultSection.addElement(timeElement);
                } else if (dataType.equals("DURATION")) {
                    String fieldName = attribute.getAttributeName();
                    String label = attribute.getAttributeLabel();
                    boolean ismandatory = attribute.getIsRequired() == 1 ? true : false;
                    boolean isEnabled = attribute.getIsReadonly() == 0 ? true : false;
                    java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("HH:mm");
                    TimePickerController durationElement = new TimePickerController(this, fieldName,
                            label,
                            ismandatory,
                            isEnabled,
                            formatter);
                    formController.getModel().setValue("create_attribute_" + fieldName, attribute);
                    if (!TextUtils.isEmpty(attribute.getAttributeValue())) {
                        try {
                            // the value is a fraction of a day
                            double d = Double.parseDouble(attribute.getAttributeValue());
                            // For 0.5 of a day: 0.5 × 1440 = 720 minutes, so hours is 12 and
                            // minutes is 720 − 720 = 0, and "12:0" parses as 12:00.
                            int hours = (int) (d * 60 * 24 / 60);
                            int minutes = (int) ((d * 60 * 24 - (hours * 60)));
                            try {
                                formController.getModel().setValue(fieldName, formatter.parse(hours + ":" + minutes));
                            } catch (NumberFormatException e) {
                                Log.i("ROUTE ACTIVITY", "Not double parseable string");
                            } catch (ParseException pe) {
                                pe.printStackTrace();
                            }
                        } catch (NumberFormatException e) {
                            Log.i("ROUTE ACTIVITY", "Not double parseable string");
                        }
                    }
                    durationElement.setHidden(attribute.getIsHidden() == 1 ? true : false);
                    defaultSection.addElement(durationElement);
                } else if (dataType.equals("YORN")) {
                    String fieldName = attribute.getAttributeName();
                    String label = attribute.getAttributeLabel();
                    boolean isMandatory = attribute.getIsRequired() == 1 ? true : false;
                    boolean isEnabled = attribute.getIsReadonly() == 0 ? true : false;
                    // The switch starts from the attribute's stored value.
                    String value = attribute.getAttributeValue();
                    SwitchController switchElement = new SwitchController(this, fieldName, label, isMandatory, isEnabled
                            , value
                    );
                    formController.getModel().setValue("create_attribute_" + fieldName, attribute);
                    switchElement.setHidden(attribute.getIsHidden() == 1 ? true : false);
                    defaultSection.addElement(switchElement);
                }  else {
                    String fieldName = attribute.getAttributeName();
                    String label = attribute.getAttributeLabel();
                    boolean isEnabled = attribute.getIsReadonly() == 0 ? true : false;
                    int inputType = 0;
                    int scale = attribute.getScale();

                    // map the data type to an input type of the text field
                    if (dataType.equals("ALN")) {
                        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                    } else {
                        if (dataType.equals("UPPER")) {
                            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                        } else if (dataType.equals("LOWER")) {
                            inputType = -100;
                        } else if (dataType.equals("AMOUNT") || dataType.equals("FLOAT")|| dataType.equals("DECIMAL")) {
                            inputType = InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER;
                        } else if (dataType.equals("INTEGER")|| dataType.equals("SMALLINT")) {
                            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                        } else if(dataType.equals("LONGALN")|| dataType.equals("BLOB")|| dataType.equals("CLOB")) {
                            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                        }
                    }

                    boolean ismandatory = attribute.getIsRequired() == 1 ? true : false;
                    EditTextController textElement;

                    // The text element is built with the stored value when one exists, and without
                    // one when the value is empty.
                    if (TextUtils.isEmpty(attribute.getAttributeValue())) {
                        textElement = new EditTextController(this, fieldName, label, null, ismandatory,
                                isEnabled, inputType, attribute.getMaxInputSize(), scale);
                    } else {
                        String formattedValue = attribute.getAttributeValue();
                        textElement = new EditTextController(this, fieldName, label, ismandatory,
                                isEnabled, inputType, formattedValue, null, attribute.getMaxInputSize(), scale);
                    }
                    formController.getModel().setValue("create_attribute_" + fieldName, attribute);
                    // The model gets the value only when it is non-empty, matching the constructor
                    // choice above.
                    if (!TextUtils.isEmpty(attribute.getAttributeValue())) {
                        formController.getModel().setValue(fieldName, attribute.getAttributeValue());
                    }
                    textElement.setHidden(attribute.getIsHidden() == 1 ? true : false);
                    defaultSection.addElement(textElement);
                }
                fillNextElement(defaultSection);
            }
        }
    }

    /**
     * Adds one doc chooser per app doc, and only on forms that are not related-table forms. On
     * update forms each slot's model value is first set to the count of files already chosen for
     * it. Each controller is registered under its doc name so onActivityResult can update the
     * right slot.
     */
    private void addDocElementsToFormSection(FormSectionController defaultSection) {
        if(Utils.isNotEmpty(app.getDocs()) && !isRtForm()) {
            for(final Doc doc : app.getDocs()) {
                if(isUpdateForm) {
                    fillDocPaths(doc);
                }
                DocSelectionController docSelectionController = new DocSelectionController(this, doc.getDocName(), doc.getDocName(), false, true, (DocChooseModel) doc, "", false, true);
                docSelectionControllers.put(doc.getDocName(), docSelectionController);
                defaultSection.addElement(docSelectionController);
            }
        }
    }

    /**
     * Only related objects with canCreate 1 get an element. Each element gets the app, the full
     * attribute list and the parent record id.
     */
    private void addRelatedObjectsToFormSection(FormSectionController section) {
        if(createAttributesResponse != null) {
            List<RelatedObject> relatedObjects = createAttributesResponse.getRelatedObjectList();
            if(relatedObjects != null) {
                for(RelatedObject relatedObject : relatedObjects) {
                    if(relatedObject.getCanCreate() != null && relatedObject.getCanCreate() == 1) {
                        RelatedObjectController relatedObjectController = new RelatedObjectController(CreateRecordActivity.this,
                                relatedObject.getLabel(),
                                relatedObject.getLabel(),
                                false,
                                true,
                                relatedObject,
                                null,
                                null,
                                app,
                                createAttributesResponse.getAttributeList(),
                                parentRecordId);
                        section.addElement(relatedObjectController);
                    }
                }
            }
        }
    }

    /**
     * Starts the fresh-form walk with a new FormController and section. A null response or an
     * empty attribute list instead shows a dialog that returns to the parent.
     */
    private void createForm(final CreateAttributesResponse createAttributesResponse) {
        if (createAttributesResponse != null && Utils.isNotEmpty(createAttributesResponse.getAttributeList())) {
            formController = new FormController(this);
            formController.setFormChangedListener(mFormChangedListener);
            FormSectionController defaultSection = new FormSectionController(this, getString(R.string.new_record));
            createNextElement(defaultSection);
        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    goBackAndUpdateDataSets();
                }
            };
            Utils.createAlertDialog(this,
                    getString(R.string.info),
                    getString(R.string.noattribute),
                    listener)
                    .show();
        }
    }

    /**
     * Sorts related objects by sequence, restores the updated flags, and wraps the update
     * response's fields into a new CreateAttributesResponse for the builder. It then stores the
     * clear lists, prunes related changes the server no longer allows, and starts fillNextElement
     * on a new FormController. A null response is ignored.
     */
    private void updateForm(UpdateAttributeResponse response) {
        if (response != null) {
            if(response.getRelatedObjectList() != null) {
                Collections.sort(response.getRelatedObjectList(), new Comparator<RelatedObject>() {
                    @Override
                    public int compare(RelatedObject first, RelatedObject second) {
                        return first.getSequence().compareTo(second.getSequence());
                    }
                });
            }
            // Flags are restored before the attributes are wrapped, so the rebuilt form knows
            // which fields the user already changed.
            setAttributeListUpdateFlagsAfterUpdate(response.getAttributeList());
            createAttributesResponse =new CreateAttributesResponse();
            createAttributesResponse.setAttributeList(response.getAttributeList());
            createAttributesResponse.setSessionId(response.getSessionId());
            createAttributesResponse.setAppName(response.getAppName());
            createAttributesResponse.setRelatedObjectList(response.getRelatedObjectList());
            createAttributesResponse.setAccountStatus(response.getAccountStatus());
            createAttributesResponse.setResponseCode(response.getResponseCode());
            createAttributesResponse.setResponseExplanation(response.getResponseExplanation());
            createAttributesResponse.setResponseMessage(response.getResponseMessage());
            createAttributesResponse.setVersion(response.getVersion());
            formController = new FormController(this);
            formController.setFormChangedListener(mFormChangedListener);
            clearList = response.getClearList();
            clearRtList = response.getClearRtList();
            response.getClearRtList();
            evalRelatedObjectsList(response.getRelatedObjectList());
            FormSectionController defaultSection = new FormSectionController(this, getString(R.string.new_record));
            fillNextElement(defaultSection);
        }
    }

    /**
     * Attributes missing from the map keep the updated flag the server sent.
     */
    private void setAttributeListUpdateFlagsAfterUpdate(List<CreateAttributesResponse.Attribute> attributeList) {
        for(CreateAttributesResponse.Attribute at : attributeList) {
            if(updateAttributeMap.containsKey(at.getAttributeName())){
                at.setUpdated(updateAttributeMap.get(at.getAttributeName()));
            }
        }
    }

    /**
     * Sets each named model key to null and refreshes the elements. A null list does nothing.
     */
    private void clearAttributeValues(List<String> clearList) {
        if(clearList == null) {
            return;
        }
        for (String attrName : clearList) {
            formController.getModel().setValue(attrName,null);
        }
        formController.refreshElements();
    }

    /**
     * Removes from User state every related-table change and local row whose relation is in
     * clearRtList. An empty or null list does nothing.
     */
    private void clearRtValues() {
        if (clearRtList != null && clearRtList.size() != 0) {
            List<RelatedObjectChange> toBeRemovedChanges = new ArrayList<>();
            List<RecordListResponse.Record> toBeRemovedRecords = new ArrayList<>();
            for (String relation : clearRtList) {
                if(User.getInstance().getCurrRtRelatedObjectChangesOverServiceRecords() != null) {
                    for (RelatedObjectChange roc : User.getInstance().getCurrRtRelatedObjectChangesOverServiceRecords()) {
                        if (roc.getRelation().equals(relation)) {
                            toBeRemovedChanges.add(roc);
                        }
                    }
                }
                if(User.getInstance().getCurrRtLocalRecords() != null) {
                    for (RecordListResponse.Record rlr : User.getInstance().getCurrRtLocalRecords()) {
                        if (rlr.getRelation().equals(relation)) {
                            toBeRemovedRecords.add(rlr);
                        }
                    }
                }
            }
            // Removal happens after the scan, because removing from a list while iterating it with
            // for-each throws ConcurrentModificationException.
            for (RelatedObjectChange roc : toBeRemovedChanges) {
                User.getInstance().getCurrRtRelatedObjectChangesOverServiceRecords().remove(roc);
            }
            for (RecordListResponse.Record r : toBeRemovedRecords) {
                User.getInstance().getCurrRtLocalRecords().remove(r);
            }
        }
    }

    /**
     * Drops pending related changes the server no longer allows. canCreate 0 removes every change
     * for that relation, while canCreate 1 with canInsert 0 removes only its INSERT changes. For
     * example, a relation with canCreate 1 and canInsert 0 keeps an UPDATE change but loses an
     * INSERT one.
     */
    private void evalRelatedObjectsList(List<RelatedObject> relatedObjectList) {
        if (relatedObjectList == null) {
            return;
        }
        List<RelatedObjectChange> marked = new ArrayList<>();
        for (RelatedObject relatedObject : relatedObjectList) {
            if (relatedObject.getCanCreate() == 0) {
                if (relatedObjectChanges != null) {
                    for (RelatedObjectChange roc : relatedObjectChanges) {
                        if ((roc.getRelation()).equals((relatedObject.getRelation()))) {
                            marked.add(roc); //mark for deletion
                        }
                    }
                }
            } else if (relatedObject.getCanCreate() == 1) {
                if (relatedObject.getCanInsert() == 0) {
                    if (relatedObjectChanges != null) {
                        for (RelatedObjectChange roc : relatedObjectChanges) {
                            if ((roc.getRelation().equals(relatedObject.getRelation())) && ("INSERT".equals(roc.getOperationType())))
                                marked.add(roc); //mark for deletion
                        }

                    }
                }
            }
        }

        // Marked changes are removed after the scan for the same iteration reason as in
        // clearRtValues.
        for (RelatedObjectChange roc : marked) {
            relatedObjectChanges.remove(roc);
        }
    }

    /**
     * Records a tracker event and, when the form is valid, turns each visible updated attribute
     * into an INSERT related-object change for this form's child table and relation. Invalid input
     * returns an empty list, so the add button then does nothing.
     */
    private ArrayList<RelatedObjectChange> createLocalRtRecord() {
        HashMap<String, String> dimensions = new HashMap<>();
        dimensions.put("app", app.getApp());
        TrackHelper.track().event("NEW_RT_RECORD_CREATED", app.getApp()).with(MaximobileApplication.get().getTracker());

        ArrayList<RelatedObjectChange> changes = new ArrayList<>();

        Utils.setKeyboardVisibility(CreateRecordActivity.this, false);
        if (formController.isValidInput()) {
            //set modified field values
            for(int i = 0; i < formController.getSections().size(); i++) {
                for(int y = 0; y < formController.getSections().get(i).getElements().size(); y++) {
                    FormElementController element = formController.getSections().get(i).getElements().get(y);
                    CreateAttributesResponse.Attribute at = (CreateAttributesResponse.Attribute)element.getModel()
                            .getValue("create_attribute_" + element.getName());
                    if(at != null && at.getIsHidden() != 1) {
                        if(at.getUpdated()) {
                            final UpdateRecordRequest.Attribute requestAttribute = new UpdateRecordRequest.Attribute();
                            requestAttribute.setAttributeName(at.getAttributeName());
                            requestAttribute.setDataType(at.getDataType());

                            if (element instanceof DatePickerController) {
                                requestAttribute.setAttributeValue(((DatePickerController) element).displayedValue());
                            } else if (element instanceof DateTimePickerController) {
                                requestAttribute.setAttributeValue(((DateTimePickerController) element).displayedValue());
                            } else if (element instanceof TimePickerController) {
                                if ("DURATION".equals(requestAttribute.getDataType())) {
                                    requestAttribute.setAttributeValue(((TimePickerController) element).durationValue() + "");
                                } else {
                                    requestAttribute.setAttributeValue(((TimePickerController) element).displayedValue());
                                }
                            } else if (element instanceof ClassStructureController) {
                                Object classStructureId = element.getModel().getValue(element.getName() + "_id");
                                if (classStructureId != null) {
                                    requestAttribute.setAttributeValue(classStructureId.toString());
                                }
                            } else {
                                if (element.getModel().getValue(element.getName()) != null) {
                                    requestAttribute.setAttributeValue(element.getModel().getValue(element.getName()).toString());
                                }
                            }
                            //create new related object change
                            RelatedObjectChange roc = new RelatedObjectChange();
                            roc.setAttributeName(requestAttribute.getAttributeName());
                            roc.setAttributeValue(requestAttribute.getAttributeValue());
                            roc.setChildTbAtributeName(childTbAtributeName);
                            roc.setChildTbName(rtCreateAttributesRequest.getChildTbName());
                            roc.setDataType(at.getDataType());
                            roc.setOperationType("INSERT");
                            roc.setRecordid(null);
                            roc.setRelation(rtCreateAttributesRequest.getRelation());
                            // All changes of one row share the current insert sequence. If it is
                            // 3, each change carries "3" and the next row gets 4.
                            roc.setInsertSequence(User.getInstance().getInsertSequence() + "");
                            roc.setLabel(at.getAttributeLabel());
                            changes.add(roc);
                        }
                    }
                }
            }
            // Advanced once per valid row, after the loop, even when no attribute was updated.
            User.getInstance().setInsertSequence(User.getInstance().getInsertSequence() + 1);
        }
        return changes;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // DOCCHOOSE_REQUEST returns chosen documents, and RELATEDOBJECTSKEY returns
        // related-object changes, which are appended to the pending ones. IntentIntegrator's
        // REQUEST_CODE returns a barcode scan result, which goes into the element named in User
        // state.
        if (requestCode == DocSelectionController.DOCCHOOSE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // The doc slot being chosen for is read from User state, where the chooser left
                // it.
                fillDocPaths(intent, User.getInstance().getChoosingDoc());
            }
        } else if(requestCode == RelatedObjectController.RELATEDOBJECTSKEY) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<RelatedObjectChange> relatedChanges = (ArrayList<RelatedObjectChange>)intent.getSerializableExtra("RELATEDCHANGES");
                if(relatedChanges != null) {
                    // The first returned batch becomes the list; later batches are appended.
                    if(relatedObjectChanges == null) {
                        relatedObjectChanges = relatedChanges;
                    }else{
                        relatedObjectChanges.addAll(relatedChanges);
                    }
                }
            }
        } else if(requestCode == IntentIntegrator.REQUEST_CODE){
            if (resultCode == Activity.RESULT_OK) {
                final String contents = intent.getStringExtra("SCAN_RESULT");
                // TableDomainController receives the scan intent first. The scanned text is then
                // stored under the element name kept in User, which is cleared afterwards.
                TableDomainController.activityResult(intent);
                formController.getModel().setValue(User.getInstance().getCurrBarcodeElementName(),contents);
                User.getInstance().setCurrBarcodeElementName(null);
            }
        } else if(requestCode == REQUEST_UPDATE) {
            // The chained update instance's result, intent included, becomes this instance's
            // result, so the parent receives it once the whole chain finishes.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Counts the chosen paths mapped to this doc and writes the count plus the files string under
     * the doc name. With three paths of which two belong to the doc, the value is "2" followed by
     * the files text. It expects every path to have a pathDocMap entry, and a count of zero leaves
     * the model untouched.
     */
    private String fillDocPaths(Doc doc) {
        if(imagePaths == null) {
            return getString(R.string.add);
        }
        int count = 0;
        for (String path : imagePaths) {
            if (pathDocMap.get(path).getDocName().equals(doc.getDocName())) {
                count++;
            }
        }
        String suffix = count + " " +getString(R.string.files);
        if(count == 0) {
            return getString(R.string.add);
        } else {
            formController.getModel().setValue(doc.getDocName(), suffix);
            return suffix;
        }
    }

    /**
     * Adds newly chosen files to imagePaths without duplicates, then updates the slot's
     * controller. The slot shows the number of files in this choice and maps each chosen path to
     * the doc. When imagePaths is empty the slot's value is cleared.
     */
    private void fillDocPaths(final Intent data, final Doc doc) {
        ArrayList<DocChooseModel> chosenDocs = (ArrayList<DocChooseModel>) data.getSerializableExtra("doclist");

        for(DocChooseModel chosenDoc:chosenDocs) {
            if(!imagePaths.contains(chosenDoc.getFile().toString())) {
                imagePaths.add(chosenDoc.getFile().toString());
            }
        }
        if(doc != null) {
            docSelectionControllers.get(doc.getDocName()).updateAttachmentList(chosenDocs);
            if (Utils.isNotEmpty(imagePaths)) {
                formController.getModel().setValue(doc.getDocName(), chosenDocs.size() + " " + getString(R.string.files));
                for (int i = 0; i < chosenDocs.size(); i++) {
                    pathDocMap.put(chosenDocs.get(i).getFile().toString(), doc);
                }
            } else {
                formController.getModel().setValue(doc.getDocName(), null);
            }
        }
    }

    /**
     * Loads the attribute definitions with the loading dialog showing, then hands them to
     * createForm, or sends the user to login on a 401.
     */
    class CreateFormTask extends AsyncTask<Void, Void, CreateAttributesResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showFormLoadProgressDialog(getString(R.string.formisprepared));
        }

        @Override
        protected CreateAttributesResponse doInBackground(Void... params) {
            // A related-table form loads the child row's create form.
            try {
                return rtCreateAttributesRequest == null ? WSHelper.getInstance().attributes(appName) : WSHelper.getInstance().rtCreateAttributes(rtCreateAttributesRequest);
            } catch (WSHelper.AuthException e) {
                // An auth failure becomes a response with code 401, so onPostExecute can send the
                // user to login.
                CreateAttributesResponse response = new CreateAttributesResponse();
                response.setResponseCode("401");
                return response;
            }
        }

        @Override
        protected void onPostExecute(final CreateAttributesResponse data) {
            hideFormLoadProgressDialog();
            // Related objects are sorted by sequence before the form is built, so their elements
            // appear in that order.
            if(data != null && data.getRelatedObjectList() != null) {
                Collections.sort(data.getRelatedObjectList(), new Comparator<RelatedObject>() {
                    @Override
                    public int compare(RelatedObject first, RelatedObject second) {
                        return first.getSequence().compareTo(second.getSequence());
                    }
                });
            }

            if (data != null && data.getResponseCode().equals("401")) {
                backToLoginOnSessionTimeout();
            } else {
                // A null result also reaches createForm, which then shows the no-attribute dialog.
                createAttributesResponse =data;
                createForm(data);
            }
        }
    }

    /**
     * Does no work in the background. It exists so that ALN lookups resume the build through the
     * same async path as the other domains, continuing with the builder of the form being built.
     */
    class AlnDomainTask extends AsyncTask<Void, Void, AlnDomainResponse> {
        String domainid;
        FormSectionController section;
        CreateAttributesResponse.Attribute attribute;
        boolean isList;

        public AlnDomainTask(String domainid, FormSectionController defaultSection, CreateAttributesResponse.Attribute attribute, boolean isList) {
            this.domainid = domainid;
            section = defaultSection;
            this.attribute = attribute;
            this.isList = isList;
        }

        @Override
        protected AlnDomainResponse doInBackground(Void... nothing) {
            return null;
        }

        @Override
        protected void onPostExecute(final AlnDomainResponse response) {
            createAlnDomainFormElement();
        }

        /**
         * Search mode adds an autocomplete element named by the domain id, whose background
         * function asks alnDomains for the typed text and lists the values; an auth failure gives
         * no suggestions. List mode adds an AlnSearchableSelectionController for the domain under
         * the attribute name. Both store the attribute and its current value under their element's
         * keys, then continue the build.
         */
        private void createAlnDomainFormElement() {
            if (!isList) {
                final String alnDomainId = domainid;
                AutoCompleteSearchableSelectionController.ServiceLoadTask.TaskFunction taskFunction = new AutoCompleteSearchableSelectionController.ServiceLoadTask.TaskFunction() {
                    @Override
                    public List<String> doItOnBackground() {
                        try {
                            AlnDomainResponse resp = WSHelper.getInstance().alnDomains(this.getSearchText());
                            List<String> items = new ArrayList<String>();
                            for (AlnDomainResponse.AlndDomain domain : resp.getAlndomainList()) {
                                items.add(domain.getValue());
                            }

                            return items;
                        } catch (WSHelper.AuthException e) {
                            return new ArrayList<String>();
                        }
                    }
                };

                AutoCompleteSearchableSelectionController autoCompleteSearchableSelectionController = new AutoCompleteSearchableSelectionController(CreateRecordActivity.this,
                        alnDomainId,
                        attribute.getAttributeLabel(),
                        attribute.getIsRequired() == 1 ? true : false,
                        attribute.getIsReadonly() == 0,
                        getString(R.string.select),
                        taskFunction);
                // The search element is named by the domain id, so its value and definition live
                // under keys built from the domain id.
                formController.getModel().setValue("create_attribute_" + alnDomainId, attribute);
                formController.getModel().setValue(alnDomainId, attribute.getAttributeValue());
                autoCompleteSearchableSelectionController.setHidden(attribute.getIsHidden() == 1);
                section.addElement(autoCompleteSearchableSelectionController);
            }
            else {
                List<String> cats = new ArrayList<String>();
                List<String> idList = new ArrayList<String>();
                String fieldName = attribute.getAttributeName();
                AlnSearchableSelectionController searchableSelectionController = new AlnSearchableSelectionController(domainid, CreateRecordActivity.this,
                        fieldName,
                        attribute.getAttributeLabel(),
                        attribute.getIsRequired() == 1 ? true : false,
                        attribute.getIsReadonly() == 0,
                        getString(R.string.select));
                formController.getModel().setValue("create_attribute_" + fieldName, attribute);
                formController.getModel().setValue(fieldName, attribute.getAttributeValue());
                searchableSelectionController.setHidden(attribute.getIsHidden() == 1);
                section.addElement(searchableSelectionController);
            }
            if (isUpdateForm) fillNextElement(section); else createNextElement(section);
        }
    }

    /**
     * Holds a fixed list of items and sub-items for a selection element and returns them
     * unchanged.
     */
    class AlnSearchableDataSource implements AlnSearchableSelectionController.SelectionDataSource {
        private List<String> items;
        private List<String> subItems;

        public AlnSearchableDataSource(List<String> items, List<String> subItems) {
            this.items = items;
            this.subItems = subItems;
        }

        public List<String> getItems() {
            return items;
        }

        @Override
        public List<String> getSubItems() {
            return subItems;
        }

    }

    /**
     * Fetches a numeric or numeric-range domain for list mode and adds the matching element, then
     * continues with the builder selected by isUpdateForm.
     */
    class NumericDomainTask extends AsyncTask<Void, Void, NumericDomainsResponse> {
        String domainid;
        FormSectionController section;
        CreateAttributesResponse.Attribute attribute;
        boolean isList;
        boolean isNumRange;

        public NumericDomainTask(String domainid, FormSectionController defaultSection,
                                 CreateAttributesResponse.Attribute attribute, boolean isList,
                                 boolean isNumRange) {
            this.domainid = domainid;
            section = defaultSection;
            this.attribute = attribute;
            this.isList = isList;
            this.isNumRange = isNumRange;
        }

        @Override
        protected NumericDomainsResponse doInBackground(Void... nothing) {
            // Search mode loads nothing in advance, because the autocomplete element queries as
            // the user types.
            if(!isList){
                return null;
            }
            // Range domains use their own service. Both services turn an auth failure into a 401
            // response.
            if(isNumRange) {
                try {
                    return WSHelper.getInstance().numericRangeDomains(domainid);
                } catch (WSHelper.AuthException e) {
                    NumericDomainsResponse response = new NumericDomainsResponse();
                    response.setResponseCode("401");
                    return response;
                }
            }
            try {
                return WSHelper.getInstance().numericDomains(domainid);
            } catch (WSHelper.AuthException e) {
                NumericDomainsResponse response = new NumericDomainsResponse();
                response.setResponseCode("401");
                return response;
            }
        }

        @Override
        protected void onPostExecute(final NumericDomainsResponse response) {
            // A 401 shows a toast and adds no element, but the build still continues below.
            if (response != null && response.getResponseCode().equals("401")) {
                Toast.makeText(CreateRecordActivity.this, "401", Toast.LENGTH_LONG).show();
            } else {
                if (!isList) {
                    final String numericDomainId = domainid;
                    AutoCompleteSearchableSelectionController.ServiceLoadTask.TaskFunction taskFunction = new AutoCompleteSearchableSelectionController.ServiceLoadTask.TaskFunction() {
                        @Override
                        public List<String> doItOnBackground() {
                            try {
                                NumericDomainsResponse resp = WSHelper.getInstance().numericDomains(this.getSearchText());
                                List<String> values = new ArrayList<>();
                                for(NumericDomainsResponse.NumericDomain numericDomain : resp.getNumericDomainList()) {
                                    values.add(numericDomain.getValue()+"");
                                }
                                return values;
                            } catch (WSHelper.AuthException e) {
                                return new ArrayList<String>();
                            }
                        }
                    };

                    AutoCompleteSearchableSelectionController autoCompleteSearchableSelectionController = new AutoCompleteSearchableSelectionController(CreateRecordActivity.this,
                            numericDomainId,
                            attribute.getAttributeLabel(),
                            attribute.getIsRequired() == 1 ? true : false,
                            attribute.getIsReadonly() == 0,
                            getString(R.string.select),
                            taskFunction);
                    formController.getModel().setValue("create_attribute_" + numericDomainId, attribute);
                    autoCompleteSearchableSelectionController.setHidden(attribute.getIsHidden() == 1 ? true : false);
                    section.addElement(autoCompleteSearchableSelectionController);
                } else if(response.getNumericDomainList() != null &&
                          response.getNumericDomainList().size() > 0) {
                    List<String> values = new ArrayList<String>();
                    List<String> idList = new ArrayList<String>();
                    String fieldName = attribute.getAttributeName();
                    for(NumericDomainsResponse.NumericDomain numericDomain : response.getNumericDomainList()) {
                        values.add(numericDomain.getValue()+"");
                        idList.add(numericDomain.getDescription());
                    }

                    SearchableSelectionController searchableSelectionController = new SearchableSelectionController(CreateRecordActivity.this,
                            fieldName,
                            attribute.getAttributeLabel(),
                            attribute.getIsRequired() == 1 ? true : false,
                            attribute.getIsReadonly() == 0,
                            getString(R.string.select),
                            new SearchableDataSource(values, idList));
                    formController.getModel().setValue("create_attribute_" + fieldName, attribute);
                    searchableSelectionController.setHidden(attribute.getIsHidden() == 1?true:false);
                    section.addElement(searchableSelectionController);
                }
            }
            // The continuation runs whatever happened above, so the walk always moves to the next
            // attribute from here.
            if (isUpdateForm) {
                fillNextElement(section);
            } else {
                createNextElement(section);
            }
        }
    }

    /**
     * Holds a fixed list of items and sub-items for a SearchableSelectionController and returns
     * them unchanged.
     */
    class SearchableDataSource implements SearchableSelectionController.SelectionDataSource {
        private List<String> items;
        private List<String> subItems;

        public SearchableDataSource(List<String> items, List<String> subItems) {
            this.items = items;
            this.subItems = subItems;
        }

        public List<String> getItems() {
            return items;
        }

        @Override
        public List<String> getSubItems() {
            return subItems;
        }

    }

    /**
     * Fetches synonym values for list mode using the status request built during the walk, adds
     * the matching element, and continues the build.
     */
    class SynonymDomainTask extends AsyncTask<Void, Void, SynonymDomainResponse> {
        String domainid;
        FormSectionController section;
        CreateAttributesResponse.Attribute attribute;
        boolean isList;
        SynonymDomainRequest request;

        public SynonymDomainTask(String domainid, FormSectionController defaultSection,
                                 CreateAttributesResponse.Attribute attribute, boolean isList,
                                 SynonymDomainRequest request) {
            this.domainid = domainid;
            this.section = defaultSection;
            this.attribute = attribute;
            this.isList = isList;
            this.request = request;
        }

        @Override
        protected SynonymDomainResponse doInBackground(Void... params) {
            if(!isList){
                return null;
            }
            try {
                return WSHelper.getInstance().synonymDomains(request);
            } catch (WSHelper.AuthException e) {
                SynonymDomainResponse response = new SynonymDomainResponse();
                // An auth failure gives a response with an empty code. onPostExecute handles it
                // like any other response, and with no list it adds no element.
                response.setResponseCode("");
                return response;
            }
        }

        @Override
        protected void onPostExecute(final SynonymDomainResponse response) {
            // in search mode no response is loaded in advance
            if (response != null || !isList) {
                if(!isList) {
                    final String synonymDomainId = domainid;
                    AutoCompleteSearchableSelectionController.ServiceLoadTask.TaskFunction taskFunction = new AutoCompleteSearchableSelectionController.ServiceLoadTask.TaskFunction() {
                        @Override
                        public List<String> doItOnBackground() {
                            try {
                                SynonymDomainResponse resp =
                                        WSHelper.getInstance().synonymDomains(this.getSearchText(), app.getApp());
                                List<String> items = new ArrayList<String>();
                                if(resp.getSynonymDomainList() != null) {
                                    // Synonym values are sorted before they become suggestions.
                                    Collections.sort(resp.getSynonymDomainList());
                                    for (SynonymDomainResponse.SynonymDomain domain : resp.getSynonymDomainList()) {
                                        items.add(domain.getValue());
                                    }
                                }
                                return items;
                            } catch (WSHelper.AuthException e) {
                                return new ArrayList<String>();
                            }
                        }
                    };

                    AutoCompleteSearchableSelectionController autoCompleteSearchableSelectionController = new AutoCompleteSearchableSelectionController(CreateRecordActivity.this,
                            synonymDomainId,
                            attribute.getAttributeLabel(),
                            attribute.getIsRequired() == 1 ? true : false,
                            attribute.getIsReadonly() == 0,
                            getString(R.string.select),
                            taskFunction);
                    formController.getModel().setValue("create_attribute_" + synonymDomainId, attribute);
                    autoCompleteSearchableSelectionController.setHidden(attribute.getIsHidden() == 1);
                    section.addElement(autoCompleteSearchableSelectionController);
                }else if(response != null &&
                        response.getSynonymDomainList() != null &&
                        response.getSynonymDomainList().size() > 0) {
                    // The element name takes the last synonym domain id as a suffix. An attribute
                    // STATUS whose entries have id 7 becomes "STATUS_7", so its value and
                    // definition use that key.
                    List<String> items = new ArrayList<>();
                    List<String> subItems = new ArrayList<>();
                    Integer domainId = 0;
                    String fieldName = attribute.getAttributeName();
                    Collections.sort(response.getSynonymDomainList());
                    for(SynonymDomainResponse.SynonymDomain domain:response.getSynonymDomainList())  {
                        items.add(domain.getValue());
                        domainId = domain.getSynonymdomainid();
                    }
                    fieldName = fieldName + "_" + domainId;
                    SearchableSelectionController searchableSelectionController = new SearchableSelectionController(CreateRecordActivity.this,
                            fieldName,
                            attribute.getAttributeLabel(),
                            attribute.getIsRequired() == 1?true:false,
                            attribute.getIsReadonly() == 0,
                            getString(R.string.select),
                            new SearchableDataSource(items, subItems));
                    formController.getModel().setValue("create_attribute_" + fieldName, attribute);
                    searchableSelectionController.setHidden(attribute.getIsHidden() == 1?true:false);
                    section.addElement(searchableSelectionController);
                }
                if (isUpdateForm) {
                    fillNextElement(section);
                } else {
                    createNextElement(section);
                }
            }
        }
    }

    /**
     * Fetches class-structure items for list mode, adds either an autocomplete or a
     * class-structure element, continues the build, and hides the loading dialog. A 401 sends the
     * user to login instead.
     */
    class ClassStructureTask extends AsyncTask<Void, Void, ClassStructureResponse>{
        FormSectionController section;
        CreateAttributesResponse.Attribute attribute;
        boolean isList;

        public ClassStructureTask(FormSectionController defaultSection, CreateAttributesResponse.Attribute attribute, boolean isList) {
            this.section = defaultSection;
            this.attribute = attribute;
            this.isList = isList;
        }


        @Override
        protected ClassStructureResponse doInBackground(Void... nothing) {
            if (!isList) {
                return null;
            }
            try {
                ClassStructureRequest request = new ClassStructureRequest();
                ArrayList<CreateAttributesResponse.Attribute> atList = new ArrayList<CreateAttributesResponse.Attribute>();

                // For the CLASSSTRUCTUREID attribute a copy is sent whose value is the class
                // structure id as text. The original attribute is left unchanged.
                if("CLASSSTRUCTUREID".equals(attribute.getAttributeName())) {
                    CreateAttributesResponse.Attribute at = new CreateAttributesResponse.Attribute();

                    at.setApp(attribute.getApp());
                    at.setAttributeId(attribute.getAttributeId());
                    at.setAttributeLabel(attribute.getAttributeLabel());
                    at.setAttributeName(attribute.getAttributeName());
                    at.setAttributeValue(attribute.getClassstructureid() + "");
                    at.setDataType(attribute.getDataType());
                    at.setDateRestrict(attribute.getDateRestrict());
                    if(attribute.getFilterFields() != null) {
                        at.setFilterFields(new ArrayList(attribute.getFilterFields()));
                    }
                    at.setHasAffect(attribute.getHasAffect());
                    at.setIsActive(attribute.getIsActive());
                    at.setIsBarkod(attribute.getIsBarkod());
                    at.setIsHidden(attribute.getIsHidden());
                    at.setIsReadonly(attribute.getIsReadonly());
                    at.setIsRequired(attribute.getIsRequired());
                    at.setLastModifiedDate(attribute.getLastModifiedDate());
                    at.setLookupDomainId(attribute.getLookupDomainId());
                    if(attribute.getLookupFields() != null) {
                        at.setLookupFields(new ArrayList(attribute.getLookupFields()));
                    }
                    at.setLookupType(attribute.getLookupType());
                    at.setMainTbName(attribute.getMainTbName());
                    at.setMaxInputSize(attribute.getMaxInputSize());
                    at.setMinSearchCharCount(attribute.getMinSearchCharCount());
                    at.setScale(attribute.getScale());
                    at.setSearchOrList(attribute.getSearchOrList());
                    at.setSequence(attribute.getSequence());
                    at.setUpdated(attribute.getUpdated());
                    at.setSpec(attribute.getSpec());
                    at.setClassstructureid(attribute.getClassstructureid());

                    atList.add(at);
                } else {
                    atList.add(attribute);
                }
                request.setApp(appName);
                request.setAttributeList(atList);
                request.setParentClassstructureId(null);
                request.setSessionId(User.getInstance().getSessionId());
                return WSHelper.getInstance().classStructures(request);
            } catch (WSHelper.AuthException e) {
                ClassStructureResponse response = new ClassStructureResponse();
                response.setResponseCode("401");
                return response;
            }
        }

        @Override
        protected void onPostExecute(final ClassStructureResponse data) {
            // A 401 ends the build here and returns to login.
            if (data != null && "401".equals(data.getResponseCode())) {
                backToLoginOnSessionTimeout();
            } else {
                if (!isList) {
                    // The search element is keyed by "classstructure_" plus the attribute value,
                    // while the list element is keyed by the attribute id.
                    final String domainId = "classstructure_" + attribute.getAttributeValue();
                    AutoCompleteSearchableSelectionController.ServiceLoadTask.TaskFunction taskFunction = new AutoCompleteSearchableSelectionController.ServiceLoadTask.TaskFunction() {
                        @Override
                        public List<String> doItOnBackground() {
                            try {
                                ClassStructureRequest request = new ClassStructureRequest();
                                ArrayList<CreateAttributesResponse.Attribute> atList = new ArrayList<CreateAttributesResponse.Attribute>();

                                if("CLASSSTRUCTUREID".equals(attribute.getAttributeName())) {
                                    CreateAttributesResponse.Attribute at = new CreateAttributesResponse.Attribute();

                                    at.setApp(attribute.getApp());
                                    at.setAttributeId(attribute.getAttributeId());
                                    at.setAttributeLabel(attribute.getAttributeLabel());
                                    at.setAttributeName(attribute.getAttributeName());
                                    at.setAttributeValue(attribute.getClassstructureid() + "");
                                    at.setDataType(attribute.getDataType());
                                    at.setDateRestrict(attribute.getDateRestrict());
                                    if(attribute.getFilterFields() != null) {
                                        at.setFilterFields(new ArrayList(attribute.getFilterFields()));
                                    }
                                    at.setHasAffect(attribute.getHasAffect());
                                    at.setIsActive(attribute.getIsActive());
                                    at.setIsBarkod(attribute.getIsBarkod());
                                    at.setIsHidden(attribute.getIsHidden());
                                    at.setIsReadonly(attribute.getIsReadonly());
                                    at.setIsRequired(attribute.getIsRequired());
                                    at.setLastModifiedDate(attribute.getLastModifiedDate());
                                    at.setLookupDomainId(attribute.getLookupDomainId());
                                    if(attribute.getLookupFields() != null) {
                                        at.setLookupFields(new ArrayList(attribute.getLookupFields()));
                                    }
                                    at.setLookupType(attribute.getLookupType());
                                    at.setMainTbName(attribute.getMainTbName());
                                    at.setMaxInputSize(attribute.getMaxInputSize());
                                    at.setMinSearchCharCount(attribute.getMinSearchCharCount());
                                    at.setScale(attribute.getScale());
                                    at.setSearchOrList(attribute.getSearchOrList());
                                    at.setSequence(attribute.getSequence());
                                    at.setUpdated(attribute.getUpdated());
                                    at.setSpec(attribute.getSpec());
                                    at.setClassstructureid(attribute.getClassstructureid());

                                    atList.add(at);
                                } else {
                                    atList.add(attribute);
                                }
                                request.setApp(appName);
                                request.setAttributeList(atList);
                                request.setParentClassstructureId(null);
                                request.setSessionId(User.getInstance().getSessionId());
                                ClassStructureResponse resp = WSHelper.getInstance().classStructures(request);
                                List<String> items = new ArrayList<String>();
                                // Suggestions are the class structure ids of the returned items.
                                for(ClassStructureResponse.ClassItem item : resp.getClassItemList()) {
                                    items.add(item.getClassstructureid());
                                }
                                return items;
                            } catch (WSHelper.AuthException e) {
                                return new ArrayList<String>();
                            }
                        }
                    };

                    AutoCompleteSearchableSelectionController autoCompleteSearchableSelectionController = new AutoCompleteSearchableSelectionController(CreateRecordActivity.this,
                            domainId,
                            attribute.getAttributeLabel(),
                            attribute.getIsRequired() == 1 ? true : false,
                            attribute.getIsReadonly() == 0,
                            getString(R.string.select),
                            taskFunction);
                    formController.getModel().setValue("create_attribute_" + domainId, attribute);
                    formController.getModel().setValue(domainId, attribute.getAttributeValue());
                    // The id stored under the element name plus "_id" is what submit and the
                    // status request send for a class structure.
                    formController.getModel().setValue(domainId + "_id", attribute.getClassstructureid());
                    autoCompleteSearchableSelectionController.setHidden(attribute.getIsHidden() == 1 ? true : false);
                    section.addElement(autoCompleteSearchableSelectionController);
                } else {
                    // A response code other than "2000" adds no element and shows a dialog, unless
                    // the current app is change-status based. The build still continues below.
                    if(!"2000".equals(data.getResponseCode())){
                        if(!Boolean.TRUE.equals(MaximobileApplication.get().getCurrentApp().getChangeStatusBased())){
                            Utils.createAlertDialog(CreateRecordActivity.this,
                                    getString(R.string.info),
                                    getString(R.string.no_classstructure_item),
                                    null).show();
                        }
                    }else{
                        final String domainId = "classstructure_" + attribute.getAttributeId();
                        ClassStructureController classStructureController = new ClassStructureController(CreateRecordActivity.this,
                                domainId,
                                attribute.getAttributeLabel(),
                                attribute.getIsRequired() == 1 ? true : false,
                                attribute.getIsReadonly() == 0,
                                appName,
                                "",
                                attribute,
                                isList);
                        formController.getModel().setValue("create_attribute_" + domainId, attribute);
                        formController.getModel().setValue(domainId, attribute.getAttributeValue());
                        formController.getModel().setValue(domainId + "_id", attribute.getClassstructureid());
                        classStructureController.setHidden(attribute.getIsHidden() == 1 ? true : false);
                        section.addElement(classStructureController);
                    }
                }
                if (isUpdateForm) {
                    fillNextElement(section);
                } else {
                    createNextElement(section);
                }
            }

            // Hides the current loading dialog whether the build continued or went to login.
            hideFormLoadProgressDialog();
        }
    }
}
