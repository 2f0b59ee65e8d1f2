/*
 * Exercises the Android 13 picker screen by answering the system picker intent it starts with a
 * hand-built result. The test then reads back the grid of chosen photos and the intent started
 * when Done is pressed. Each step keeps a fixed order: picker() takes the last started picker
 * intent and checks its allowed count, pickerReturns() delivers the chosen Uris and idles the main
 * looper, and cells() reads the grid. The screen holds six photos in all and shows a trailing add
 * cell while a slot is free. Done opens the editor for one photo and the collage for several.
 */
package com.lannerel.instasizenocrop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lannerel.instasizenocrop.objects.SelectedImages;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Android 13 and newer picker screen, with the system photo picker answered by the test. */
public class PhotoPickerGridTest extends AppTestBase {
    /**
     * A fresh activity for each test, created and resumed in open().
     */
    private PictureSelectActivityNewApi activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(PictureSelectActivityNewApi.class).setup().get();
    }

    /**
     * Builds a Uri in the form the system photo picker returns; the tests only compare these Uris
     * and their strings.
     */
    private static Uri photo(int n) {
        return Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/" + n);
    }

    /** The photo picker the screen opened last, and how many photos it allowed (1: the single picker). */
    private Intent picker(int allowed) {
        // getNextStartedActivityForResult takes the intent off the queue, so each call sees the
        // picker opened after the previous one.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        // The extra defaults to 1 here, so a picker started without a maximum counts as the single
        // picker.
        assertEquals(allowed, picker.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 1));
        return picker;
    }

    private void pickerReturns(Intent picker, Uri... photos) {
        // The first photo goes into both the data Uri and the clip data, and the rest are appended
        // to the clip. photos must hold at least one Uri.
        Intent data = new Intent().setData(photos[0]);
        ClipData clip = ClipData.newRawUri(null, photos[0]);
        for (int i = 1; i < photos.length; i++) {
            clip.addItem(new ClipData.Item(photos[i]));
        }
        data.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        // Idling the main looper runs any work the result posted, before the grid is read.
        shadowOf(getMainLooper()).idle();
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.selected_picture_listview);
    }

    /** "photo" or "add" for each cell, as shown. */
    private List<String> cells() {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid().getChildCount(); i++) {
            View cell = grid().getChildAt(i);
            // A cell counts as the add slot when its add label is visible; photo cells keep that
            // label hidden.
            boolean add = cell.findViewById(R.id.add_picture_text_label).getVisibility() == View.VISIBLE;
            cells.add(add ? "add" : "photo");
        }
        return cells;
    }

    private void tapAdd() {
        // The add slot is shown last in the grid, so the tap goes to the last child's label.
        grid().getChildAt(grid().getChildCount() - 1).findViewById(R.id.add_picture_text_label).performClick();
    }

    private List<String> collageUris() {
        // getNextStartedActivity also takes the intent off the queue, so each Done press yields
        // its own collage intent.
        Intent collage = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollageActivity.class.getName(), collage.getComponent().getClassName());
        List<String> uris = new ArrayList<>();
        for (SelectedImages image : collage.<SelectedImages>getParcelableArrayListExtra("uriList")) {
            uris.add(image.getUriString());
        }
        return uris;
    }

    @Test
    public void pickedPhotosShowWithTheAddSlotAndDoneOpensTheCollage() {
        // All six slots are free at first, so the multi-select picker allows 6. Two photos leave
        // four free.
        pickerReturns(picker(6), photo(1), photo(2));
        assertEquals(Arrays.asList("photo", "photo", "add"), cells());

        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertEquals(Arrays.asList(photo(1).toString(), photo(2).toString()), collageUris());

        // Back from the collage: the add slot still asks for the four free slots only, and new
        // photos join the two.
        tapAdd();
        // Five photos leave one slot free, so the add cell still follows them.
        pickerReturns(picker(4), photo(3), photo(4), photo(5));
        assertEquals(Arrays.asList("photo", "photo", "photo", "photo", "photo", "add"), cells());
        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertEquals(Arrays.asList(photo(1).toString(), photo(2).toString(), photo(3).toString(),
                photo(4).toString(), photo(5).toString()), collageUris());
    }

    @Test
    public void doneWithOnePhotoOpensTheEditor() {
        pickerReturns(picker(6), photo(7));
        shadowOf(activity).clickMenuItem(R.id.action_done);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        // A single photo goes to the editor as the sourceUri extra instead of to the collage.
        assertEquals(photo(7), editor.getParcelableExtra("sourceUri"));
    }

    @Test
    public void theLastFreeSlotUsesTheSinglePickerAndADeleteBringsTheAddSlotBack() {
        pickerReturns(picker(6), photo(1), photo(2), photo(3), photo(4), photo(5));
        tapAdd();
        // Five photos leave exactly one free slot, so the add cell opens the picker with a maximum
        // of 1. The sixth photo fills the grid and no add cell remains.
        pickerReturns(picker(1), photo(6));
        assertEquals(Arrays.asList("photo", "photo", "photo", "photo", "photo", "photo"), cells());

        grid().getChildAt(0).findViewById(R.id.item_delete).performClick();
        // Deleting frees one slot, and once the looper runs the add cell is back at the end.
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("photo", "photo", "photo", "photo", "photo", "add"), cells());
    }
}
