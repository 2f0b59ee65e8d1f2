/*
 * Drives PermissionHelper through a full ask, refuse and grant cycle on a Robolectric activity,
 * recording each callback by name in order. Results are fed straight into
 * onRequestPermissionsResult. Before each step the test sets the rationale flag and the granted
 * permissions on Robolectric's package manager and application shadows. The final list then shows
 * which of denied, rationale, permanently denied or granted the helper chose at each step.
 */
package com.lannerel.instasizenocrop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.PermissionHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionHelperTest extends AppTestBase {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * A single denial for a one-permission request, matching the one-element permission arrays
     * passed to the result handler.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    /**
     * Callback names in the order they arrive. The final assertion compares the whole sequence, so
     * a missing or extra callback fails it.
     */
    private final List<String> heard = new ArrayList<>();
    private final PermissionHelper.Callback callback = new PermissionHelper.Callback() {
        @Override
        public void onGranted() {
            heard.add("granted");
        }

        @Override
        public void onDenied() {
            heard.add("denied");
        }

        @Override
        public void onPermanentlyDenied() {
            heard.add("permanently");
        }

        @Override
        public void onRationale(String[] deniedPermissions) {
            heard.add("rationale");
        }
    };

    @Test
    public void asksForMissingPermissionsAndTellsTheOutcome() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Android 13 and later need no storage permission: granted without asking.
        new PermissionHelper(activity, PermissionHelper.getRequiredPermissions(), 888).requestPermissions(callback);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Request code 888 is the code the results below must carry for the helper to react.
        PermissionHelper helper = new PermissionHelper(activity, new String[]{READ}, 888);
        helper.requestPermissions(callback);
        assertArrayEquals(new String[]{READ}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A result with request code 1 answers some other request, so it adds nothing to the list;
        // the final sequence has no entry for it.
        helper.onRequestPermissionsResult(1, new String[]{READ}, DENIED);
        // Refused while Android still offers a rationale: denied; asking again announces the rationale.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        helper.onRequestPermissionsResult(888, new String[]{READ}, DENIED);
        helper.requestPermissions(callback);
        // Refused with "don't ask again".
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ, false);
        helper.onRequestPermissionsResult(888, new String[]{READ}, DENIED);
        // A grant arriving in a result is reported as granted, the fifth entry.
        helper.onRequestPermissionsResult(888, new String[]{READ}, new int[]{PackageManager.PERMISSION_GRANTED});

        shadowOf(app()).grantPermissions(READ);
        // Once the permission is already held, asking reports granted, the last entry of the list.
        helper.requestPermissions(callback);
        assertEquals(Arrays.asList("granted", "denied", "rationale", "permanently", "granted", "granted"), heard);
    }
}
