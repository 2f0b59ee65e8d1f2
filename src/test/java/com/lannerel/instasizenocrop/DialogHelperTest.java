/*
 * Exercises DialogHelper's dialogs on a bare AppCompatActivity. Each test opens a dialog and works
 * it through the latest shown one's buttons and views. It then checks what the listener given to
 * the constructor received, or what was stored in preferences. press drains the main looper after
 * a click, so posted work such as cancel and dismiss listeners has run before the checks. The
 * rating tests compare the stored next-prompt time with clock readings taken before and after the
 * action, since the exact time of the click is unknown.
 */
package com.lannerel.instasizenocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.ads.DialogHelper;
import app.ads.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DialogHelperTest extends AppTestBase {
    /**
     * A day in milliseconds, long so that adding several of them to System.currentTimeMillis stays
     * in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private AppCompatActivity activity;

    @Before
    public void startScreen() {
        // A bare AppCompatActivity is enough to host the dialogs, giving them an activity context
        // and an AppCompat theme.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static AlertDialog shown() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        shown().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickInDialog(int id) {
        shown().findViewById(id).performClick();
    }

    @Test
    public void confirmDialogReturnsTheChoice() {
        List<Boolean> results = new ArrayList<>();
        DialogHelper helper = new DialogHelper(activity);
        // One helper shows the dialog twice; its listener gets true for the positive button and
        // false for the negative, in that order.
        helper.showConfirmDialog(results::add);
        press(DialogInterface.BUTTON_POSITIVE);
        helper.showConfirmDialog(results::add);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(true, false), results);
    }

    @Test
    public void colorPickerReturnsTheChosenPresetOrDetectedColor() {
        List<Integer> colors = new ArrayList<>();
        // The cast sets which listener interface the method reference becomes, since the
        // constructor accepts several.
        DialogHelper helper = new DialogHelper(activity, (DialogHelper.OnColorSelectedListener) colors::add);
        helper.showColorPicker(Color.WHITE, null, false, false);
        // Without detected colours the automatic row is hidden, and the blue preset confirmed
        // passes on the blue_color resource value.
        assertEquals(View.GONE, shown().findViewById(R.id.autodetect_colors).getVisibility());
        clickInDialog(R.id.blue_color);
        press(DialogInterface.BUTTON_POSITIVE);

        // With detected colours and automatic background on (its default), their row replaces the presets.
        int[] detected = {Color.rgb(200, 40, 40), Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN};
        helper.showColorPicker(Color.WHITE, detected, false, false);
        // With detected colours the preset row is hidden instead, and first_color passes on
        // detected[0].
        assertEquals(View.GONE, shown().findViewById(R.id.predefined_colors).getVisibility());
        clickInDialog(R.id.first_color);
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList(activity.getColor(R.color.blue_color), detected[0]), colors);
    }

    @Test
    public void saveDialogReturnsTheFormatAndStoresTheQuality() {
        List<Bitmap.CompressFormat> formats = new ArrayList<>();
        DialogHelper helper = new DialogHelper(activity, (DialogHelper.OnFormatSelectedListener) formats::add);
        // commit writes at once, so the dialog reads true when it opens and puts the format
        // spinner on position 1, which confirms as PNG.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("insta_png", true).commit();
        helper.showSaveDialog();
        assertEquals(1, ((Spinner) shown().findViewById(R.id.format)).getSelectedItemPosition());
        ((SeekBar) shown().findViewById(R.id.quality)).setProgress(60);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(60, PreferenceHelper.getQuality(app()));

        // With the flag false the same confirm yields JPEG.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("insta_png", false).commit();
        helper.showSaveDialog();
        assertEquals(60, ((SeekBar) shown().findViewById(R.id.quality)).getProgress());
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList(Bitmap.CompressFormat.PNG, Bitmap.CompressFormat.JPEG), formats);
    }

    @Test
    public void textDialogReturnsTheTextAndRefusesABlankOne() {
        List<String> texts = new ArrayList<>();
        DialogHelper helper = new DialogHelper(activity, (DialogHelper.OnTextEnteredListener) texts::add);
        // A prefilled text confirmed as is goes to the listener unchanged.
        helper.showTextEditDialog(R.string.app_name, R.string.btn_ok, "Hello");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Hello"), texts);

        // A text of only spaces opens with OK disabled; OK turns on as soon as the text has other
        // characters and off again when it is only spaces and a newline.
        helper.showTextEditDialog(R.string.app_name, R.string.btn_ok, "  ");
        View ok = shown().getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        EditText input = shown().findViewById(R.id.textdraw);
        input.setText("Hi");
        assertTrue(ok.isEnabled());
        input.setText(" \n");
        assertFalse(ok.isEnabled());
    }

    /**
     * The rating dialog keeps its next prompt time under this key, whatever the name says; 0 means
     * unset.
     */
    private long nextPrompt() {
        return PreferenceHelper.getLong(app(), "date_firstlaunch", 0L);
    }

    @Test
    public void rateButtonOpensTheStoreAndStopsThePrompts() {
        // Rating stores dontshowagain as true and a value greater than 0 under ri, and starts a
        // market Uri for the app's package.
        new DialogHelper(activity).showRateDialog(DialogHelper.RateSource.START_ACTIVITY);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(PreferenceHelper.getBoolean(app(), "dontshowagain", false));
        assertTrue(PreferenceHelper.getLong(app(), "ri", 0L) > 0);
        assertEquals("market://details?id=" + app().getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void laterKeepsTheWeekAndBackDefersTwoDays() {
        DialogHelper helper = new DialogHelper(activity);
        long before = System.currentTimeMillis();
        helper.showRateDialog(DialogHelper.RateSource.START_ACTIVITY);
        press(DialogInterface.BUTTON_NEGATIVE);
        long after = System.currentTimeMillis();
        // The cancel listener runs after "Later" too, and must not shorten its week.
        assertTrue(nextPrompt() >= before + 7 * DAY && nextPrompt() <= after + 7 * DAY);

        // Resets the stored time so the back press's result cannot be mistaken for the earlier
        // one.
        PreferenceHelper.setLong(app(), "date_firstlaunch", 0L);
        before = System.currentTimeMillis();
        helper.showRateDialog(DialogHelper.RateSource.START_ACTIVITY);
        // Back cancels the dialog: the next prompt moves two days ahead, and unlike rating,
        // further prompts stay allowed.
        shown().onBackPressed();
        // Runs the main looper so the cancel listener, delivered through it, has stored its time
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        after = System.currentTimeMillis();
        assertTrue(nextPrompt() >= before + 2 * DAY && nextPrompt() <= after + 2 * DAY);
        assertFalse(PreferenceHelper.getBoolean(app(), "dontshowagain", false));
    }
}
