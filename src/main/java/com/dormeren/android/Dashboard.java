/*
 * Launcher screen whose three buttons open Promise, SignedContractsList and Login. When the
 * default preferences lack the HAS_USER_INFO flag, Login is started at once on top of it.
 */
package com.dormeren.android;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.flurry.android.FlurryAgent;

/**
 * The launcher screen. Until Login has stored the user's details, Login opens first.
 */
public class Dashboard extends ActionBarActivity {

    private static final int REQUEST_LOGIN = 897050;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        opens(R.id.menuSign, Promise.class);
        opens(R.id.menuView, SignedContractsList.class);
        opens(R.id.menuSettings, Login.class);

        // The flag defaults to false, so on a fresh install Login opens before the dashboard can
        // be used.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Login.HAS_USER_INFO, false)) {
            startActivityForResult(new Intent(this, Login.class), REQUEST_LOGIN);
        }
    }

    /**
     * Each button starts its screen with a plain intent that carries no extras.
     */
    private void opens(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Dashboard.this, screen));
            }
        });
    }

    @Override
    protected void onStart() {
        // The analytics session opens here, with location reporting off, and closes in onStop, so
        // it spans the time the screen is visible.
        FlurryAgent.setReportLocation(false);
        String apiKey = getResources().getString(R.string.flurry_api_key);
        FlurryAgent.onStartSession(this, apiKey);
        super.onStart();
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }
}
