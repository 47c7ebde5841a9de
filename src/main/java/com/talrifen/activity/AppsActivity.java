/*
 * Shows the signed-in user's profile header and a list of apps. onCreate wires the views, loadApps
 * starts a refresh animation and a progress bar and asks the view model for apps, and two LiveData
 * observers hide the progress bar and either fill the adapter or show a retry dialog. The profile
 * photo comes from the gallery through onActivityResult. It is decoded, shown and saved as a JPEG
 * under external storage, from which readPhotoFromSdCard loads it on the next create. Later
 * resumes reload the list.
 */
package com.talrifen.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrifen.adapter.AppsAdapter;
import com.talrifen.model.User;
import com.talrifen.model.Utils;
import com.talrifen.viewmodel.AppsViewModel;
import com.talrifen.views.MaximobileDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AppsActivity extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private AppsAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private AppsViewModel viewModel;
    private ProgressBar progressBar;
    private ImageButton mRefreshBtn;
    private ImageView instabugImageView;
    private RelativeLayout childLay;
    private TextView mFirstLettersTv, mDisplayNameTv, mTitleTv;
    /**
     * Lets onResume skip the first resume, because onCreate has already started a load.
     */
    private boolean isFirstRun = true;
    private CircleImageView mCircleImageView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);
        viewModel = ViewModelProviders.of(this).get(AppsViewModel.class);
        // Observers are registered before the views are found. LiveData delivers only once the
        // activity is started, and by then progressBar and mAdapter are set.
        observeViewModel();
        progressBar = findViewById(R.id.progressBar);
        mRecyclerView = findViewById(R.id.apps_recycler_view);
        instabugImageView = findViewById(R.id.instabugImageView);
        instabugImageView.setVisibility(View.GONE);
        mRefreshBtn = findViewById(R.id.refresh_btn);
        childLay = findViewById(R.id.childLay);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mFirstLettersTv = findViewById(R.id.userfirstletterstv);
        mDisplayNameTv = findViewById(R.id.displaynametv);
        mTitleTv = findViewById(R.id.titletv);
        mCircleImageView = findViewById(R.id.profile_image);

        mFirstLettersTv.setText(User.getInstance().firstLetters());
        mFirstLettersTv.setTypeface(Utils.loadFontTypeface(this, "fonts/Roboto-Thin.ttf"));
        mDisplayNameTv.setText(User.getInstance().getDisplayName());
        mDisplayNameTv.setTypeface(Utils.loadFontTypeface(this, "fonts/Roboto-Light.ttf"));
        mTitleTv.setText(User.getInstance().getTitle());
        mTitleTv.setTypeface(Utils.loadFontTypeface(this, "fonts/Roboto-Light.ttf"));

        // A null result, such as when no photo has been saved yet, leaves the initials visible.
        Bitmap photoBitmap = readPhotoFromSdCard();
        if (photoBitmap != null) {
            mCircleImageView.setImageBitmap(photoBitmap);
            mFirstLettersTv.setVisibility(View.GONE);
        }
        mCircleImageView.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), Utils.REQ_GALLERY));

        mRefreshBtn.setOnClickListener(v -> {
            loadApps();
        });
        mAdapter = new AppsAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
        loadApps();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume follows onCreate, which already loaded, so only later returns to the
        // screen trigger a reload.
        if (!isFirstRun) {
            loadApps();
        }
        isFirstRun = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Utils.REQ_GALLERY) {

            if (resultCode == Activity.RESULT_OK) {
                setPhoto(data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), getString(R.string.image_cancelled), Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == Utils.REQ_CAMERA) {
        }
    }

    /**
     * Decodes the picked image at full size in RGB_565, two bytes per pixel instead of four for
     * ARGB_8888, so a 1000 by 1000 image takes about 2 MB rather than 4 MB. A stream that cannot
     * be decoded gives a null bitmap and changes nothing.
     */
    private void setPhoto(Intent intent) {
        try {
            Uri uri = intent.getData();
            InputStream input = getContentResolver().openInputStream(uri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();

            if (bitmap != null) {
                mCircleImageView.setImageBitmap(bitmap);
                savePhotoToSdCard(bitmap);
                mFirstLettersTv.setVisibility(View.GONE);
            }

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.operation_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same decode and display steps as the Intent overload, but reads from a file path.
     */
    private void setPhoto(String photoPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
        if (bitmap != null) {
            mCircleImageView.setImageBitmap(bitmap);
            savePhotoToSdCard(bitmap);
            mFirstLettersTv.setVisibility(View.GONE);
        }
    }

    /**
     * Writes at JPEG quality 100 to a file named from the user id. It must use the same directory
     * and file name as readPhotoFromSdCard, or the photo will not be found on the next launch.
     */
    private void savePhotoToSdCard(Bitmap bitmap) {
        FileOutputStream fOut = null;
        try {
            File rootdir = new File(Environment.getExternalStorageDirectory(), "semmax");
            if (!rootdir.exists()) {
                rootdir.mkdir();
            }
            File file = new File(rootdir, User.getInstance().getUserid() + "_semmaxprofile.jpg");
            fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Bitmap readPhotoFromSdCard() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        // Built from the same "semmax" folder and user-id file name that savePhotoToSdCard writes.
        String path = Environment.getExternalStorageDirectory().toString() + "/semmax/"
                + User.getInstance().getUserid() + "_semmaxprofile.jpg";
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The animation and progress bar only signal the request. The observers in observeViewModel
     * hide the progress bar when a result or an error arrives.
     */
    private void loadApps() {
        rotateAnimation();
        progressBar.setVisibility(View.VISIBLE);
        viewModel.getApps();
    }

    /**
     * Spins the refresh button once around its centre over 2000 ms while shifting it 300 px right
     * in the first 500 ms and 300 px left in the next 500 ms. The two shifts add up to zero, so
     * the button ends where it started.
     */
    private void rotateAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        RotateAnimation rotateAnimation = new RotateAnimation(
                0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setFillAfter(true);
        animationSet.addAnimation(rotateAnimation);
        TranslateAnimation translateRightAnimation = new TranslateAnimation(0, 300, 0, 0);
        translateRightAnimation.setDuration(500);
        translateRightAnimation.setFillAfter(true);
        animationSet.addAnimation(translateRightAnimation);
        TranslateAnimation translateLeftAnimation = new TranslateAnimation(0, -300, 0, 0);
        translateLeftAnimation.setStartOffset(500);
        translateLeftAnimation.setDuration(500);
        translateLeftAnimation.setFillAfter(true);
        animationSet.addAnimation(translateLeftAnimation);
        mRefreshBtn.startAnimation(animationSet);
    }

    private void observeViewModel() {
        viewModel.appList.observe(this, apps -> {
            progressBar.setVisibility(View.GONE);
            if (mAdapter != null) {
                mAdapter.setAppList(apps);
            }
        });
        viewModel.errorMessage.observe(this, errorMessage -> {
            progressBar.setVisibility(View.GONE);
            // Each error value builds a new dialog. Its positive button retries the request and
            // dismisses the dialog.
            final MaximobileDialog alertDialog = new MaximobileDialog(AppsActivity.this, false, errorMessage);
            alertDialog.getPositiveButton().setText(getString(R.string.try_again));
            alertDialog.getPositiveButton().setOnClickListener(v -> {
                viewModel.getApps();
                alertDialog.dismiss();
            });
            alertDialog.getPositiveButton().setVisibility(View.VISIBLE);
        });
    }
}
