/*
 * Opens the app's small screens and checks what each one shows and which intent each button
 * starts, reading started intents from the activity shadows. The settings test pairs each switch
 * key with the PreferenceHelper reader that should change with it. The beta tests turn on activity
 * checks, so unresolved intents fail as on a device; this shows the fallback order from the
 * community link to the store link and then to an error toast. The last test checks that the
 * manifest routes the install referrer broadcast to CampaignReceiver.
 */
package com.lannerel.instasizenocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import app.ads.PreferenceHelper;

import com.lannerel.instasizenocrop.receiver.CampaignReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class SmallScreensTest extends AppTestBase {

    @Test
    public void aboutShowsVersionAndYearAndItsButtonsStartFeedbackPrivacyAndLicences() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_text)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.about_copyright)).getText().toString()
                .contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));


        about.findViewById(R.id.sendfeedback__text).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        // Feedback goes through a chooser that wraps the email intent, so the intent to check is
        // its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        // For a mailto Uri the scheme-specific part is the address, which must equal the
        // email_receiver string.
        assertEquals(about.getString(R.string.email_receiver), email.getData().getSchemeSpecificPart());
        assertEquals(about.getString(R.string.email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));

        about.findViewById(R.id.privacy_text).performClick();
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://www.appmaker.example/privacy-policy/", privacy.getDataString());

        about.findViewById(R.id.open_source_text).performClick();
        // The open source entry opens the licences screen inside the app.
        assertEquals(new ComponentName(about, LicensesActivity.class),
                shadowOf(about).getNextStartedActivity().getComponent());
    }

    @Test
    public void licencesListTheShippedLibraries() {
        LicensesActivity licenses = Robolectric.buildActivity(LicensesActivity.class).setup().get();
        String text = ((TextView) licenses.findViewById(R.id.licenses_text)).getText().toString();
        assertTrue(text.contains("Glide"));
        assertTrue(text.contains("Apache License 2.0"));
    }

    @Test
    public void eachSettingsSwitchChangesWhatPreferenceHelperReads() {
        // LinkedHashMap keeps insertion order, so the switches are clicked in this order. Each key
        // serves as both the preference key and the failure message.
        Map<String, BooleanSupplier> readers = new LinkedHashMap<>();
        readers.put("exif_info", PreferenceHelper::isExifInfo);
        readers.put("default_gallery", PreferenceHelper::isDefaultGallery);
        readers.put("insta_png", PreferenceHelper::isInstaPng);
        readers.put("export_filter", PreferenceHelper::isExportFilter);
        readers.put("pic_resizing", PreferenceHelper::isPicResizing);
        readers.put("automatic_bg", PreferenceHelper::isAutomaticBg);
        readers.put("personalized_ads", PreferenceHelper::isPersonalizedAds);

        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        for (Map.Entry<String, BooleanSupplier> reader : readers.entrySet()) {
            SwitchPreferenceCompat toggle = fragment.findPreference(reader.getKey());
            // The switch must start in the state the reader reports, and one click must flip what
            // the reader returns.
            boolean before = reader.getValue().getAsBoolean();
            assertEquals(reader.getKey(), before, toggle.isChecked());
            toggle.performClick();
            assertEquals(reader.getKey(), !before, reader.getValue().getAsBoolean());
        }
    }

    @Test
    public void promoOpens() {
        PromoActivity promo = Robolectric.buildActivity(PromoActivity.class).setup().get();
        assertEquals(promo.getString(R.string.promo_text),
                ((TextView) promo.findViewById(R.id.promo_text)).getText().toString());
    }

    @Test
    public void betaTestButtonOpensTheTesterCommunity() {
        BetaTestActivity beta = Robolectric.buildActivity(BetaTestActivity.class).setup().get();
        assertNotNull(beta.getSupportActionBar());

        beta.findViewById(R.id.become_tester).performClick();
        Intent link = shadowOf(beta).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://plus.google.com/communities/000000000000000000000", link.getDataString());
    }

    @Test
    public void betaTestLinkFallsBackToTheStoreThenToTheError() {
        BetaTestActivity beta = Robolectric.buildActivity(BetaTestActivity.class).setup().get();
        // With activity checks on, starting an intent that nothing resolves throws. The community
        // link therefore fails, and the screen tries the next link.
        shadowOf(app()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/apps/testing/" + app().getPackageName()));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        // Only the store testing link resolves, to a made-up store activity.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(store, info);

        beta.findViewById(R.id.become_tester).performClick();
        assertEquals(store.getData(), shadowOf(beta).getNextStartedActivity().getData());

        // Once the store activity is removed both links fail, leaving only the error toast.
        shadowOf(app().getPackageManager()).removeResolveInfosForIntent(store, "com.android.vending");
        beta.findViewById(R.id.become_tester).performClick();
        assertEquals(app().getString(R.string.error_open_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installReferrerBroadcastReachesTheCampaignReceiver() {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test");
        // Exactly one manifest receiver must match the referrer action, and it must be
        // CampaignReceiver.
        List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(referrer, 0);
        assertEquals(1, receivers.size());
        assertEquals(CampaignReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // Delivered the way Android delivers it; the receiver hands it on without failing.
        app().sendBroadcast(referrer);
        // Idling runs the receiver on the main looper; the test passes if no exception escapes.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
