package com.talrifen.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talrifen.MaximobileApplication;
import com.talrifen.model.App;
import com.talrifen.model.CreateAttributesResponse;
import com.talrifen.model.RecordListResponse;
import com.talrifen.model.RelatedObject;
import com.talrifen.model.RelatedObjectChange;
import com.talrifen.model.RtCreateAttributesRequest;
import com.talrifen.model.RtRecordListResponse;
import com.talrifen.model.RtRouteAttributesRequest;
import com.talrifen.model.User;
import com.talrifen.model.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the rows of one relation of a record: the server's rows with this session's changes to
 * them, then the rows added in this session. A row is added with CreateRecordActivity and edited
 * with UpdateRecordActivity, both as child-row forms; a deleted row becomes a DELETE change. The
 * changes made here go back to the form as "RELATEDCHANGES". The added rows and the changes to
 * server rows stay in the User state, so the list shows them again until the form is left.
 */
public class RelatedObjectsActivity extends AppCompatActivity {

    private static final int ADD_REQUEST = 1;
    private static final int EDIT_REQUEST = 2;

    private RtRecordListResponse response;
    private RelatedObject relatedObject;
    private App app;
    private String parentRecordId;
    private ArrayList<CreateAttributesResponse.Attribute> parentAttributeList;
    private boolean readOnly;
    private final ArrayList<RelatedObjectChange> changes = new ArrayList<>();
    private final List<RecordListResponse.Record> rows = new ArrayList<>();
    private ArrayAdapter<RecordListResponse.Record> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_related_objects);
        response = (RtRecordListResponse) getIntent().getSerializableExtra("RELATEDOBJECTRESPONSE");
        relatedObject = (RelatedObject) getIntent().getSerializableExtra("RELATEDOBJECT");
        app = (App) getIntent().getSerializableExtra("APP");
        parentRecordId = getIntent().getStringExtra("PARENTRECORDID");
        parentAttributeList = (ArrayList<CreateAttributesResponse.Attribute>) getIntent().getSerializableExtra("PARENTATTRIBUTESLIST");
        // A record opened to be shown offers its rows to be looked at only; the flag is the
        // update form's, a create form is never read-only.
        readOnly = getCallingActivity() != null && UpdateRecordActivity.class.getName().equals(getCallingActivity().getClassName())
                && Boolean.TRUE.equals(MaximobileApplication.get().getReadOnly());
        setTitle(getIntent().getStringExtra("TITLE"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button addButton = findViewById(R.id.related_add);
        addButton.setVisibility(!readOnly && Integer.valueOf(1).equals(relatedObject.getCanInsert()) ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(v -> addRow());

        adapter = new ArrayAdapter<RecordListResponse.Record>(this, R.layout.item_related_object, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.item_related_object, parent, false);
                final RecordListResponse.Record record = rows.get(position);
                ((TextView) view.findViewById(R.id.related_text)).setText(rowText(record));
                Button editButton = view.findViewById(R.id.related_edit);
                editButton.setText(readOnly ? R.string.btn_show : R.string.edit);
                editButton.setVisibility(record.getRecordid() != null && (readOnly || record.getRtCanUpdate()) ? View.VISIBLE : View.GONE);
                editButton.setOnClickListener(v -> editRow(record));
                View deleteButton = view.findViewById(R.id.related_delete);
                deleteButton.setVisibility(!readOnly && record.getRtCanDelete() ? View.VISIBLE : View.GONE);
                deleteButton.setOnClickListener(v -> deleteRow(record));
                return view;
            }
        };
        ListView listView = findViewById(R.id.related_list);
        listView.setEmptyView(findViewById(R.id.related_empty));
        listView.setAdapter(adapter);
        loadRows();
    }

    private void loadRows() {
        rows.clear();
        if (response.getRecordList() != null) {
            for (RecordListResponse.Record record : response.getRecordList()) {
                boolean deleted = false;
                for (RelatedObjectChange change : User.getInstance().getCurrRtRelatedObjectChangesOverServiceRecords()) {
                    if (!relatedObject.getRelation().equals(change.getRelation()) || !record.getRecordid().equals(change.getRecordid())) {
                        continue;
                    }
                    if (RelatedObjectChange.OPERATION_DELETE.equals(change.getOperationType())) {
                        deleted = true;
                    } else {
                        // Row values carry only their labels, so a change is matched by label.
                        for (RecordListResponse.Record.Attribute attribute : record.getAttributeList()) {
                            if (change.getLabel() != null && change.getLabel().equals(attribute.getLabel())) {
                                attribute.setAttributeValue(change.getAttributeValue());
                            }
                        }
                    }
                }
                if (!deleted) {
                    rows.add(record);
                }
            }
        }
        for (RecordListResponse.Record record : User.getInstance().getCurrRtLocalRecords()) {
            if (relatedObject.getRelation().equals(record.getRelation())) {
                rows.add(record);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private String rowText(RecordListResponse.Record record) {
        StringBuilder text = new StringBuilder(record.getRecordid() != null ? "#" + record.getRecordid() : getString(R.string.new_row));
        if (record.getAttributeList() != null) {
            List<RecordListResponse.Record.Attribute> attributes = new ArrayList<>(record.getAttributeList());
            Collections.sort(attributes);
            for (RecordListResponse.Record.Attribute attribute : attributes) {
                if ("1".equals(attribute.getIsList())) {
                    String value = attribute.getAttributeValue();
                    text.append("\n").append(attribute.getLabel()).append(": ").append(value == null ? "" : value);
                }
            }
        }
        return text.toString();
    }

    private void addRow() {
        RtCreateAttributesRequest request = new RtCreateAttributesRequest();
        request.setUserid(User.getInstance().getUserid());
        request.setSessionId(User.getInstance().getSessionId());
        request.setApp(relatedObject.getApp());
        request.setMainTbName(relatedObject.getMainTbName());
        request.setChildTbName(relatedObject.getChildTbName());
        request.setRelation(relatedObject.getRelation());
        request.setParentRecordId(parentRecordId);
        request.setParentAttributeList(parentAttributeList);
        Intent intent = childFormIntent(CreateRecordActivity.class);
        intent.putExtra("rtRequest", request);
        startActivityForResult(intent, ADD_REQUEST);
    }

    private void editRow(RecordListResponse.Record record) {
        RtRouteAttributesRequest request = new RtRouteAttributesRequest();
        request.setUserid(User.getInstance().getUserid());
        request.setSessionId(User.getInstance().getSessionId());
        request.setApp(relatedObject.getApp());
        request.setMainTbName(relatedObject.getMainTbName());
        request.setChildTbName(relatedObject.getChildTbName());
        request.setRelation(relatedObject.getRelation());
        request.setAttributeName(response.getAttributeName());
        request.setRecordId(record.getRecordid());
        request.setParentRecordId(parentRecordId);
        request.setParentAttributeList(parentAttributeList);
        Intent intent = childFormIntent(UpdateRecordActivity.class);
        intent.putExtra("rtRequest", request);
        intent.putExtra("recordId", record.getRecordid());
        intent.putExtra("attributeName", response.getAttributeName());
        intent.putExtra("readOnly", readOnly);
        startActivityForResult(intent, EDIT_REQUEST);
    }

    private Intent childFormIntent(Class<?> form) {
        Intent intent = new Intent(this, form);
        intent.putExtra("app", app);
        intent.putExtra("childtbatributeName", response.getAttributeName());
        intent.putExtra("PARENTRECORDID", parentRecordId);
        intent.putExtra("PARENTATTRIBUTESLIST", parentAttributeList);
        return intent;
    }

    private void deleteRow(final RecordListResponse.Record record) {
        Utils.createYesOrNoDialog(this, getString(R.string.sure_to_delete), (dialog, which) -> {
            if (which != DialogInterface.BUTTON_POSITIVE) {
                return;
            }
            RelatedObjectChange change = new RelatedObjectChange();
            change.setOperationType(RelatedObjectChange.OPERATION_DELETE);
            change.setRecordid(record.getRecordid());
            change.setRelation(relatedObject.getRelation());
            change.setChildTbName(relatedObject.getChildTbName());
            change.setChildTbAtributeName(response.getAttributeName());
            User.getInstance().getCurrRtRelatedObjectChangesOverServiceRecords().add(change);
            changes.add(change);
            loadRows();
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || !data.hasExtra("RELATEDCHANGES")) {
            return;
        }
        ArrayList<RelatedObjectChange> rowChanges = (ArrayList<RelatedObjectChange>) data.getSerializableExtra("RELATEDCHANGES");
        if (requestCode == ADD_REQUEST) {
            // The form leaves the relation to this screen; clearing by relation needs it.
            RecordListResponse.Record record = (RecordListResponse.Record) data.getSerializableExtra("LOCALRECORD");
            User.getInstance().getCurrRtLocalRecords().add(record.setRelation(relatedObject.getRelation()));
        } else {
            User.getInstance().getCurrRtRelatedObjectChangesOverServiceRecords().addAll(rowChanges);
        }
        changes.addAll(rowChanges);
        loadRows();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        result.putExtra("RELATEDCHANGES", changes);
        setResult(RESULT_OK, result);
        super.onBackPressed();
    }
}
