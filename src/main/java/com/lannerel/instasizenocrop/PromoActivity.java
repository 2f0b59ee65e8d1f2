/*
 * Only inflates the promotion layout; its own code holds no state.
 */
package com.lannerel.instasizenocrop;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The promotion the launcher offers when the remote settings switch it on.
 */
public class PromoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything shown comes from the activity_promo layout resource.
        setContentView(R.layout.activity_promo);
    }
}
