/*
 * Shows the information screen, records an analytics event when it opens and offers buttons that
 * start an email chooser. The service host decides which variant appears. For "nwcozumapp" the
 * about text is hidden, the extra mail button is shown, a different logo is set and the info mail
 * goes to a different address; for any other host the about text shows and that button is hidden.
 * Each public handler builds an ACTION_SEND intent with one recipient and the subject "Info".
 */
package com.talrifen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talrifen.MaximobileApplication;

import org.piwik.sdk.extra.TrackHelper;

public class InfoActivity extends AppCompatActivity {

    Button atlasMailBtn;
    Button vfMailBtn;
    Button infoBtn;
    TextView aboutAppTv;
    ImageView aboutLogoIv;
    TextView instabugImageView;
    ImageView maximobile;
    ImageView vf_maximobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        instabugImageView = findViewById(R.id.instabugImageView);
        // This view is hidden on every host.
        instabugImageView.setVisibility(View.GONE);
        maximobile = findViewById(R.id.maximobile);
        vf_maximobile = findViewById(R.id.vf_maximobile);
        SpannableString title = new SpannableString(
                getString(R.string.title_activity_info));
        title.setSpan(new TypefaceSpan(this, "fonts/Roboto-Light.ttf"), 0,
                title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setTitle(title);
        // Sends an INFO event through the application's tracker each time the screen is created.
        TrackHelper.track().event("INFO", "INFO")
                .with(MaximobileApplication.get().getTracker());
        aboutAppTv = findViewById(R.id.about_app_tv);
        atlasMailBtn = findViewById(R.id.atlasmail_btn);
        vfMailBtn = findViewById(R.id.vfmail_btn);
        // Uses the same view id as the maximobile field, so both fields refer to one image view.
        aboutLogoIv = findViewById(R.id.maximobile);
        infoBtn = findViewById(R.id.info);
        // The same host check also picks the recipient in infoMailClicked.
        if ("nwcozumapp".equals(MaximobileApplication.serviceHost())) {
            aboutAppTv.setVisibility(View.GONE);
            atlasMailBtn.setVisibility(View.VISIBLE);
            aboutLogoIv.setBackgroundResource(R.drawable.about_logo_tt);
        } else {
            aboutAppTv.setVisibility(View.VISIBLE);
            atlasMailBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it fits the click-handler signature. The recipient is a string resource
     * chosen by the service host.
     */
    public void infoMailClicked(View view) {
        final Intent emailIntent = new Intent(
                android.content.Intent.ACTION_SEND);

        emailIntent.setType("plain/text");

        final String mailText = getString(R.string.infomailsend);

        emailIntent
                .putExtra(
                        android.content.Intent.EXTRA_EMAIL,
                        new String[] { "nwcozumapp".equals(MaximobileApplication
                                .serviceHost()) ? getString(R.string.tt_info_mail) : mailText });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Info");

        // A chooser with an empty title lets the user pick the mail app.
        startActivity(Intent.createChooser(emailIntent, ""));
    }

    /**
     * Always addresses the atlasmail string resource, whatever the host.
     */
    public void atlasMailClicked(View view) {
        final Intent emailIntent = new Intent(
                android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(
                android.content.Intent.EXTRA_EMAIL,
                new String[] { getString(R.string.atlasmail) });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Info");
        startActivity(Intent.createChooser(emailIntent, ""));
    }
}
