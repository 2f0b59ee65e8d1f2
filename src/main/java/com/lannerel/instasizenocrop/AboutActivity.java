package com.lannerel.instasizenocrop;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Calendar;

import app.util.AppUtils;

public class AboutActivity extends AppCompatActivity {
    protected void onCreate(Bundle savedInstanceState) {
        // Enabled before super.onCreate and setContentView so the window is edge to edge before
        // any content is laid out.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);


        final Toolbar toolbar = findViewById(R.id.toolbar);
        final ScrollView aboutInfo = findViewById(R.id.about_info);
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Lay out into the display cutout and draw behind translucent system bars
            WindowManager.LayoutParams attributes = window.getAttributes();
            // The cutout mode field exists only from API 28, which is why this block is gated on
            // P.
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // Keep the toolbar and the content clear of system bars and display cutouts
        ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // Bar and cutout insets are combined, so each side gets the larger of the two; for
                // example, a 48px side navigation bar with no cutout there pads that side by 48.
                Insets bar = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                toolbar.setPadding(bar.left, 0, bar.right, 0);
                // Only the content takes the bottom inset, so its last lines can scroll clear of
                // the navigation bar.
                aboutInfo.setPadding(bar.left, 0, bar.right, bar.bottom);
                // Returned unconsumed so child views still receive the insets.
                return insets;
            }
        });

        setSupportActionBar(toolbar);

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pInfo != null) {
                // The template's placeholder receives versionName; if the lookup fails, the view
                // keeps its layout text.
                String versionText = String.format(getResources().getString(R.string.version_template), pInfo.versionName);
                TextView versionView = findViewById(R.id.version_text);

                versionView.setText(versionText);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only logged, so the rest of the screen still loads.
            e.printStackTrace();
        }

        try {
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);

            String copyrightText = String.format(getResources().getString(R.string.lannerel_copyright_template), currentYear);

            TextView copyrightView = findViewById(R.id.about_copyright);
            copyrightView.setText(copyrightText);
        } catch (Throwable t) {
            android.util.Log.e("AboutActivity", "Set year error", t);
        }

        findViewById(R.id.sendfeedback__text).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A mailto URI with SENDTO limits the chooser to email apps, with the recipient
                // and subject taken from resources.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.email_receiver), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));

                try {
                    // This goes through the override below, so the chooser opens with the slide
                    // animation.
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.send_via)));
                } catch (ActivityNotFoundException e) {
                    AppUtils.showNoEmailClient(AboutActivity.this);
                }
            }
        });

        findViewById(R.id.privacy_text).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.appmaker.example/privacy-policy/"));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    // Reached when no browser can handle the link.
                    AppUtils.showActivityNotFoundError(AboutActivity.this);
                }
            }
        });

        findViewById(R.id.open_source_text).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    Intent licensesIntent = new Intent(AboutActivity.this, LicensesActivity.class);
                    startActivity(licensesIntent);
                    // Replaces the slide pair set by the startActivity override, because the later
                    // call wins.
                    overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                } catch (ActivityNotFoundException e) {
                    AppUtils.showActivityNotFoundError(AboutActivity.this);
                }
            }
        });
    }


    @Override
    public void finish() {
        super.finish();
        // Set after finish so leaving this screen plays the reverse slide.
        overridePendingTransition(R.anim.from_left_in, R.anim.from_right_out);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Applies to every launch from this activity, including the chooser and the browser.
        overridePendingTransition(R.anim.from_right_in, R.anim.from_left_out);
    }

    @Override
    public void onResume() {
        // Adds nothing beyond the superclass behaviour.
        super.onResume();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }
}
