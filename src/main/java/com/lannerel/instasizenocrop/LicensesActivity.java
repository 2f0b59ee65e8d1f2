package com.lannerel.instasizenocrop;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the open-source libraries the app ships with and their licences, from a text resource.
 */
public class LicensesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);
    }
}
