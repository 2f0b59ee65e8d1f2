/*
 * Shows a beta-tester invitation screen. Its button logs a UI event to the app tracker and opens a
 * community web page. If no app can open that page, it hands off to Utils.IntentFallback, and each
 * resume logs a screen view.
 */
package com.lannerel.instasizenocrop;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lannerel.instasizenocrop.utility.BaseApp;
import com.lannerel.instasizenocrop.utility.Utils;

public class BetaTestActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_betatest);

        //Configure the action bar
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the icon is set
        // only when one exists.
        if (actionBar != null)
            actionBar.setIcon(R.drawable.icon_beta_test);

        findViewById(R.id.become_tester).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                BaseApp.getTracker().sendEvent("ui_action", "square_buttons", "Become a tester");

                try{
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://plus.google.com/communities/000000000000000000000")));
                } catch (ActivityNotFoundException e) {
                    Utils.IntentFallback.openFallback(BetaTestActivity.this);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This runs after super.onBackPressed has finished the activity, so the animations apply
        // to this closing transition.
        overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so returning from the browser logs another screen view.
        BaseApp.getTracker().sendScreen("BetaTestActivity");
    }
}
