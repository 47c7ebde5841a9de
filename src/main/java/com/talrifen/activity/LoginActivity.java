package com.talrifen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.talrifen.MaximobileApplication;
import com.talrifen.viewmodel.LoginViewModel;
import com.talrifen.views.MaximobileDialog;

/**
 * The sign-in screen: the launcher, and where push taps and expired sessions lead. The user id
 * is filled in from the last successful login.
 */
public class LoginActivity extends AppCompatActivity {

    EditText userIdEt;
    EditText passwordEt;
    Button loginBtn;
    Button authBtn;
    ProgressBar progressBar;
    LoginViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        userIdEt = findViewById(R.id.userIdEt);
        passwordEt = findViewById(R.id.passwordEt);
        loginBtn = findViewById(R.id.loginBtn);
        authBtn = findViewById(R.id.authBtn);
        progressBar = findViewById(R.id.progressBar);

        userIdEt.setText(MaximobileApplication.get().getSharedPreferences().getString("username", ""));

        viewModel = ViewModelProviders.of(this).get(LoginViewModel.class);
        loginBtn.setOnClickListener(v -> viewModel.login(userIdEt.getText().toString(), passwordEt.getText().toString()));
        // Shown for an unknown or inactive account: the contact screen, to ask for access.
        authBtn.setOnClickListener(v -> startActivity(new Intent(this, InfoActivity.class)));

        viewModel.dataLoading.observe(this, loading -> progressBar.setVisibility(loading ? View.VISIBLE : View.GONE));
        viewModel.showAuthBtn.observe(this, show -> authBtn.setVisibility(show ? View.VISIBLE : View.GONE));
        // Each outcome also hides the progress bar.
        viewModel.errorMessage.observe(this, message -> {
            progressBar.setVisibility(View.GONE);
            new MaximobileDialog(this, true, message);
        });
        viewModel.isSuccess.observe(this, success -> {
            progressBar.setVisibility(View.GONE);
            if (success) {
                startActivity(new Intent(this, AppsActivity.class));
            }
        });
    }
}
