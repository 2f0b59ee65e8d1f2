/*
 * Launches whichever activity the package manager reports as the app's launch entry and lets it
 * settle. It then draws the window into a bitmap saved as PNG and prints one line per visible view
 * that has text. The launch intent is resolved at run time and its component turned into a class
 * by reflection, so the code follows the manifest instead of naming an activity. The print walk
 * starts at the decor view and goes depth first, so lines appear in view-tree order.
 */
package com.lannerel.instasizenocrop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The command that starts the app (see README): `mvn -B -q test -Dtest=ShowStartScreen`. It is no
 * test, and the normal test run leaves it out, since its name matches none of surefire's patterns.
 * Robolectric creates the Application the manifest names, and the activity that the manifest gives
 * MAIN/LAUNCHER is launched with the intent a home screen sends. What the start screen then shows
 * is written out: a screenshot to target/start-screen.png and the texts of the visible views (a
 * view without text by its content description) to the console.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowStartScreen {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Null when no activity is declared as the launcher entry, and then the next line throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        // Runs work posted to the main thread during start-up, so the screenshot shows the settled
        // screen.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // Sized from the decor view after layout. The qualifiers give a 360x640 dp screen at
        // xhdpi, which is 720x1280 pixels at a density of 2.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory. The target folder must already exist,
        // since FileOutputStream creates no folders.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // labelRes is 0 when the manifest label is a literal string, so this line needs the label
        // to be a string resource.
        System.out.println(app.getString(app.getApplicationInfo().labelRes) + ": "
                + screen.getSimpleName() + ", screenshot " + png.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so this prunes whole hidden
        // subtrees.
        if (!view.isShown()) {
            return;
        }
        // A TextView is judged by its own text only, even when that text is empty; other views
        // fall back to their content description.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (text != null && text.length() > 0) {
            // Views without an id print only their class name; others add their resource entry
            // name.
            String id = view.getId() == View.NO_ID ? "" : " (" + view.getResources().getResourceEntryName(view.getId()) + ")";
            System.out.println(view.getClass().getSimpleName() + id + ": " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
