package com.talrifen.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrifen.MaximobileApplication;
import com.talrifen.adapter.GalleryAdapter;
import com.talrifen.model.DocChooseModel;
import com.talrifen.model.DocListRequest;
import com.talrifen.model.User;
import com.talrifen.model.Utils;
import com.talrifen.viewmodel.DocChooseActivityViewModel;
import com.talrifen.views.MaximobileDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The documents of one docs slot ("doc") of a record: the server's documents first, then the local
 * ones the caller passed in "attachmentList" and the ones added here (file, gallery, camera,
 * signature), copied to /semmax/currentdocs, where the forms clean up. Back hands the local items
 * to the caller as RESULT_OK with "doclist".
 */
public class DocChooseActivity extends AppCompatActivity {

    GalleryAdapter adapter;
    DocChooseActivityViewModel viewModel;
    private boolean readOnly;
    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_choose);

        DocChooseModel doc = (DocChooseModel) getIntent().getSerializableExtra("doc");
        readOnly = getIntent().getBooleanExtra("readOnly", false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(doc.getDocName());

        adapter = new GalleryAdapter(this);
        RecyclerView recyclerView = findViewById(R.id.docRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        ArrayList<DocChooseModel> attachments = (ArrayList<DocChooseModel>) getIntent().getSerializableExtra("attachmentList");
        if (attachments != null) {
            adapter.addList(attachments);
        }

        viewModel = ViewModelProviders.of(this).get(DocChooseActivityViewModel.class);
        viewModel.isLoading.observe(this, loading ->
                findViewById(R.id.progressBar).setVisibility(loading ? View.VISIBLE : View.GONE));
        viewModel.errorMessage.observe(this, message -> new MaximobileDialog(this, false, message));
        viewModel.docListResponse.observe(this, response -> {
            ArrayList<DocChooseModel> serverDocs = new ArrayList<>();
            if (response.getDocList() != null) {
                for (DocChooseModel serverDoc : response.getDocList()) {
                    serverDocs.add(serverDoc.setDocFromService(true));
                }
            }
            // Server documents go in front of the local ones.
            adapter.documentList.addAll(0, serverDocs);
            adapter.setServiceListSize(serverDocs.size());
            adapter.notifyDataSetChanged();
        });
        if (!getIntent().getBooleanExtra("isCreateRecord", false)) {
            DocListRequest request = new DocListRequest();
            request.setApp(doc.getApp());
            request.setAttributeName(getIntent().getStringExtra("attributeName"));
            request.setRecordId(getIntent().getStringExtra("recordId"));
            request.setDocType(doc.getDocType());
            request.setSessionId(User.getInstance().getSessionId());
            viewModel.getDocList(request);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_doc_choose, menu);
        menu.findItem(R.id.addDoc).setVisible(!readOnly);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.addDoc) {
            cameraFile = new File(currentDocsFolder(), "camera_" + System.currentTimeMillis() + ".jpg");
            Utils.startPictureDialog(this, FileProvider.getUriForFile(this, getPackageName() + ".contentprovider", cameraFile));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == Utils.REQ_CAMERA) {
            adapter.addItem(new DocChooseModel().setPhotoDescription(cameraFile.getName()).setFile(cameraFile));
        } else if (requestCode == Utils.PICKFILE_RESULT_CODE) {
            File file = copyToCurrentDocs(data.getData());
            adapter.addItem(new DocChooseModel().setFileName(file.getName()).setFile(file));
        } else if (requestCode == Utils.REQ_GALLERY || requestCode == Utils.SIGNATURE_RESULT_CODE) {
            File file = copyToCurrentDocs(data.getData());
            adapter.addItem(new DocChooseModel().setPhotoDescription(file.getName()).setFile(file));
        }
    }

    /**
     * Asks before removing a local item; localIndex counts from the first local item.
     */
    public void deleteItemDialog(int localIndex) {
        Utils.createYesOrNoDialog(this, getString(R.string.delete_attachment), (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                adapter.deleteItem(localIndex);
            }
        }).show();
    }

    @Override
    public void onBackPressed() {
        int serviceCount = adapter.getServiceListSize();
        MaximobileApplication.get().setAlreadyAttachedCount(serviceCount);
        ArrayList<DocChooseModel> localItems = new ArrayList<>(adapter.documentList.subList(serviceCount, adapter.documentList.size()));
        setResult(RESULT_OK, new Intent().putExtra("doclist", localItems));
        finish();
    }

    private File currentDocsFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "semmax/currentdocs");
        folder.mkdirs();
        return folder;
    }

    /**
     * Copies what the Uri points at into the currentdocs folder under its display name, or its last
     * path segment when the provider gives none.
     */
    private File copyToCurrentDocs(Uri uri) {
        String name = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        File file = new File(currentDocsFolder(), name);
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
