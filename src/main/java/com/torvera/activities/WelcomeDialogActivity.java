package com.torvera.activities;

import android.os.Bundle;
import android.view.View;

import com.torvera.R;

import unnamed.BaseDrawerActivity;
import unnamed.DialogUtils;

/**
 * One-time welcome for users who are not logged in. The main button logs in and then opens the
 * trip editor ("create a trip").
 */
public class WelcomeDialogActivity extends BaseDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_welcome);
        setTitle(R.string.welcome_title);

        findViewById(R.id.bt_welcome_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.startLoginActivity(WelcomeDialogActivity.this, R.string.com_torvera_activities_WelcomeDialogActivity);
                finish();
            }
        });
        findViewById(R.id.bt_welcome_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
