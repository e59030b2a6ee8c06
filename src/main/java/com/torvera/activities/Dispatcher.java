package com.torvera.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unnamed.AppUtils;
import unnamed.DbAdapter;
import unnamed.PendingSync;

/**
 * Launcher, kept at the root of the task. Started again with CLEAR_TOP and "exit" it finishes,
 * which ends the app. Otherwise it opens Discover ("is_first_launch" on the very first run) and,
 * when online, sends the requests left pending while offline.
 */
public class Dispatcher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("exit", false)) {
            finish();
            return;
        }
        if (savedInstanceState == null) {
            Intent intent = new Intent(this, DiscoverActivity.class);
            if (!AppUtils.getBooleanPreference(this, "launched_before", false)) {
                AppUtils.setBooleanPreference(this, "launched_before", true);
                intent.putExtra("is_first_launch", true);
            }
            startActivity(intent);
            if (AppUtils.isNetworkAvailable(this)) {
                DbAdapter.getInstance(this);
                new PendingSync.PendingSyncTask(this).execute();
            }
        }
    }
}
