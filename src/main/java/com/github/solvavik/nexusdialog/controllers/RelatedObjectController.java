/*
 * Shows a button that loads the records linked to a record through a relation, then opens a
 * separate screen listing them. A tap shows a progress dialog and sends an asynchronous request
 * built from the relation, record id, attribute name and parent attributes. On success, the
 * records are sorted by id and passed in an Intent, together with the label, app, relation and
 * parent data, to an activity started for a result. Failures close the progress dialog and show an
 * error dialog.
 */
package com.github.solvavik.nexusdialog.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.talrifen.MaximobileApplication;
import com.talrifen.activity.R;
import com.talrifen.activity.RelatedObjectsActivity;
import com.talrifen.model.App;
import com.talrifen.model.CreateAttributesResponse;
import com.talrifen.model.RecordListResponse;
import com.talrifen.model.RelatedObject;
import com.talrifen.model.RtRecordListRequest;
import com.talrifen.model.RtRecordListResponse;
import com.talrifen.model.Utils;
import com.talrifen.service.WSResponse;
import com.talrifen.views.MaximobileDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RelatedObjectController extends LabeledFieldController {

    /**
     * Request code used when starting the related-objects screen; the activity receiving the
     * result has to match it.
     */
    public static final int RELATEDOBJECTSKEY = 1001;
    private RelatedObject relatedObject;
    private String recordId;
    private List<CreateAttributesResponse.Attribute> parentAttributeList;
    private String attributeName, parentRecordId;
    private App app;
    /**
     * Holds only the most recently created progress dialog.
     */
    Dialog progressDialog;

    public RelatedObjectController(Context context, String name, String label, boolean isRequired,
                                   boolean isEnabled, RelatedObject relatedObject, String recordId, String attributeName
            , App app, List<CreateAttributesResponse.Attribute> parentAttributeList, String parentRecordId) {
        super(context, name, label, isRequired, isEnabled);
        this.relatedObject = relatedObject;
        this.recordId = recordId;
        this.attributeName = attributeName;
        this.app = app;
        this.parentAttributeList = parentAttributeList;
        this.parentRecordId = parentRecordId;
    }

    @Override
    protected View createFieldView() {
        Button showButton = new Button(getContext());
        showButton.setText(getContext().getString(R.string.btn_show));
        showButton.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Regular.ttf"));

        showButton.setAllCaps(false);
        showButton.setTextColor(getContext().getResources().getColor(R.color.white));

        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRtRecordList();
            }
        });
        return showButton;
    }

    /**
     * Each tap sends a new request; showProgressBar first closes any progress dialog still held.
     */
    private void loadRtRecordList(){
        showProgressBar();
        String authorization = Utils.getAuthHeaderVal();
        final RtRecordListRequest request = RtRecordListRequest.newInstance(relatedObject, recordId, attributeName, parentAttributeList);

        Call<RtRecordListResponse> call = MaximobileApplication.get().getMaximobileService().getRtRecordList(authorization, request);
        call.enqueue(new Callback<RtRecordListResponse>() {
            @Override
            public void onResponse(Call<RtRecordListResponse> call, Response<RtRecordListResponse> response) {
                // The progress dialog is closed before the response is checked, so it disappears
                // on both success and server-reported errors.
                hideProgressBar();
                if (response != null && response.isSuccessful()) {
                    final WSResponse wsResponse = new WSResponse(request, response.body());
                    if (wsResponse.isSuccess()) {
                        rtRecordListProcess(response.body(), request);
                    } else {
                        new MaximobileDialog(getContext(), false, wsResponse.getErrorMessage());
                    }
                } else {
                    WSResponse wsResponse = new WSResponse(request, response);
                    new MaximobileDialog(getContext(), false, wsResponse.getErrorMessage());
                }
            }

            @Override
            public void onFailure(Call<RtRecordListResponse> call, Throwable t) {
                WSResponse wsResponse = new WSResponse(request, t);
                hideProgressBar();
                new MaximobileDialog(getContext(), false, wsResponse.getErrorMessage());
            }
        });
    }

    private void rtRecordListProcess(RtRecordListResponse response, RtRecordListRequest request){
        // The relation comes from the request so the opened screen receives it with the records.
        response.setRelation(request.getRelation());
        if(response.getRecordList() != null){
            // Records are sorted by record id in ascending natural order, records with a null id
            // last. Any other exception during a comparison treats the pair as equal.
            Collections.sort(response.getRecordList(), new Comparator<RecordListResponse.Record>() {
                @Override
                public int compare(RecordListResponse.Record record1, RecordListResponse.Record record2) {
                    try {
                        // For example, a null id against "5" gives 1 - 0 = 1, so the null record
                        // sorts after it; two null ids give 0.
                        if (record1.getRecordid() == null || record2.getRecordid() == null)
                            return (record1.getRecordid() == null ? 1 : 0) - (record2.getRecordid() == null ? 1 : 0);
                        return record1.getRecordid().compareTo(record2.getRecordid());
                    }catch (Exception e){
                        return 0;
                    }
                }
            });
        }

        // The list was sorted in place, so the response placed in the Intent carries the sorted
        // order; a null list is passed on as it is.
        Intent intent = new Intent(getContext(), RelatedObjectsActivity.class);
        // If the related-objects screen is already on the task's stack, the screens above it are
        // cleared and that instance is reused.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("RELATEDOBJECTRESPONSE", response);
        intent.putExtra("TITLE", getLabel());
        intent.putExtra("APP", app);
        intent.putExtra("RELATEDOBJECT", relatedObject);
        intent.putExtra("PARENTRECORDID", parentRecordId);
        // Copied into a new ArrayList for the extra; a null parent attribute list would throw
        // here.
        intent.putExtra("PARENTATTRIBUTESLIST", new ArrayList<CreateAttributesResponse.Attribute>(parentAttributeList));
        ((Activity) getContext()).startActivityForResult(intent, RELATEDOBJECTSKEY);

    }

    /**
     * Left empty: the field view is a fixed button with no model value to show again.
     */
    @Override
    public void refresh() {

    }


    public void showProgressBar() {
        // A dialog still shown from an earlier tap is dismissed before the stored one is replaced,
        // as hideProgressBar dismisses only the most recent one.
        hideProgressBar();
        progressDialog = Utils.createProgressDialog(getContext(), getContext().getString(R.string.loading), "");
    }

    /**
     * The field is not set to null afterwards, so a later call dismisses the same dialog again.
     */
    public void hideProgressBar() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
