package com.talrifen.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.talrifen.model.DocChooseModel;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the image file of the first document in the "image" extra full screen, titled with the
 * file's name.
 */
public class DocImageDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_image_detail);

        ArrayList<DocChooseModel> images = (ArrayList<DocChooseModel>) getIntent().getSerializableExtra("image");
        File file = images.get(0).getFile();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(file.getName());
        ((ImageView) findViewById(R.id.docImage)).setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
