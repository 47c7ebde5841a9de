/*
 * Full-screen viewer that downloads one image from the intent's "URL" extra and shows it, using
 * the "TITLE" extra as the action-bar title. The download and decode run on a plain background
 * thread. Only setImageBitmap is posted back with runOnUiThread, because views may be touched only
 * on the UI thread. Any failure prints the exception and closes the screen; the up arrow returns
 * to the declared parent activity.
 */
package com.talrifen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.talrifen.model.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class AttachmentActivity extends AppCompatActivity {

    private ImageView attachmentDetail;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_attachment);

        final String url = getIntent().getStringExtra("URL");
        String title = getIntent().getStringExtra("TITLE");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);

        attachmentDetail = findViewById(R.id.attachmentDetail);

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // HTTPS connections use the socket factory from Utils.createSSLContext();
                    // plain HTTP connections keep the default handling.
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    if (con instanceof HttpsURLConnection) {
                        ((HttpsURLConnection) con).setSSLSocketFactory(Utils.createSSLContext().getSocketFactory());
                    }
                    con.setDoInput(true);
                    con.connect();

                    InputStream input = con.getInputStream();
                    // decodeStream turns the whole response body into one Bitmap. It returns null
                    // if the data is not a decodable image, and setting a null bitmap leaves the
                    // view empty.
                    final Bitmap bmp = BitmapFactory.decodeStream(input);
                    input.close();
                    con.disconnect();
                    AttachmentActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            attachmentDetail.setImageBitmap(bmp);
                        }
                    });
                } catch (Exception e) {
                    // Any exception, such as a malformed URL or a failed connection, prints its
                    // stack trace and finishes the activity.
                    e.printStackTrace();
                    finish();
                }
            }
        };
        thread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_doc_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Builds the parent intent declared in the manifest and adds CLEAR_TOP. This brings an
            // existing parent instance forward and closes the activities above it, instead of
            // stacking a new copy.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
