/*
 * Robolectric tests of hiding images and videos. Media is put into the MediaStore or stored
 * straight into the app's private imgDir and videoDir, and the main screen is opened on the images
 * page. From there the tests drive the picker, the contextual action bar, the full image viewer
 * and the video player. Results are checked in three places: the names in DBController, the bytes
 * of the private copies, and the MediaStore rows left or the files written to the public _PP
 * folders. Results show up after the actions, so the helpers wait with TestSupport.waitFor on the
 * adapter count, the progress bar and bound view holders. open sets the activity field that the
 * other helpers read, so it must run first.
 */
package mypass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import mypass.controller.AbstractFragment;
import mypass.controller.BaseListActivity;
import mypass.controller.R;
import mypass.controller.media.FullViewImageActivity;
import mypass.controller.media.SelectAlbumActivity;
import mypass.controller.media.VideoPlayerActivity;
import mypass.datasource.DBController;
import mypass.utilities.Storage;
import mypass.utilities.Utilities;

/** Hidden images and videos: pages 5 and 6 of the main screen, the picker, the viewer and the player. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * These are the pager positions of the images and videos pages; fragment() turns them into
     * fragment tags.
     */
    private static final int IMAGES = 5, VIDEOS = 6;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * Set by open and read by every helper that reaches the main screen.
     */
    private BaseListActivity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void hideTwoImagesThroughThePickerRemovingTheOriginals() throws Exception {
        // Two originals with distinct bytes, so each hidden copy can be matched to its source.
        insertMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg", "image/jpeg", new byte[]{1, 2, 3});
        insertMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "b.jpg", "image/jpeg", new byte[]{4, 5});
        open(IMAGES);

        hideThroughPicker(true, 0, 1);

        waitForItems(IMAGES, 2);
        ArrayList<String> names = DBController.getInstance(context).getImagesName();
        assertEquals(2, names.size());
        assertTrue(names.contains("a.jpg") && names.contains("b.jpg"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(hidden("imgDir", "a.jpg").toPath()));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(hidden("imgDir", "b.jpg").toPath()));
        // Removing the originals deletes both MediaStore rows.
        assertEquals(0, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void tapOpensTheFullViewOnTheTappedImage() throws Exception {
        // These files are stored without the picker, so only the page's loading and tap handling
        // are under test.
        storeHidden(true, "a.jpg", new byte[]{1});
        storeHidden(true, "b.jpg", new byte[]{2});
        open(IMAGES);
        RecyclerView grid = waitForItems(IMAGES, 2);

        // Tapping position 1 must start the viewer on that image: its pager holds both images and
        // opens at item 1.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_view_image_select).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullViewImageActivity.class.getName(), intent.getComponent().getClassName());
        FullViewImageActivity viewer = Robolectric.buildActivity(FullViewImageActivity.class, intent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void unhideThenDeleteAnImage() throws Exception {
        File copy = storeHidden(true, "a.jpg", new byte[]{7, 8});
        storeHidden(true, "b.jpg", new byte[]{9});
        open(IMAGES);
        waitForItems(IMAGES, 2);

        // The first cell is unhidden; the "Done" toast marks the end of the copy.
        selectFirstAndChoose(IMAGES, R.id.menu_item_unhide_image);
        TestSupport.waitFor(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        // The copy goes to the public Pictures folder with _PP appended, and its name gains a
        // further .jpg, so a.jpg becomes a.jpg.jpg. The media scanner receives its path.
        File shown = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "_PP"), "a.jpg.jpg");
        assertArrayEquals(new byte[]{7, 8}, Files.readAllBytes(shown.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shown.getAbsolutePath()));

        // menu_item_add_image on the first cell removes the hidden a.jpg: its private file and its
        // name go, and only b.jpg remains.
        selectFirstAndChoose(IMAGES, R.id.menu_item_add_image);
        waitForItems(IMAGES, 1);
        assertFalse(copy.exists());
        assertEquals(1, DBController.getInstance(context).getImagesName().size());
        assertEquals("b.jpg", DBController.getInstance(context).getImagesName().get(0));
    }

    @Test
    public void hideAVideoKeepingTheOriginalAndPlayIt() throws Exception {
        insertMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video/mp4", new byte[]{5, 6});
        open(VIDEOS);

        // Remove originals is off, so the MediaStore row must remain after hiding.
        hideThroughPicker(false, 0);

        RecyclerView grid = waitForItems(VIDEOS, 1);
        assertEquals(1, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        View cell = grid.findViewHolderForAdapterPosition(0).itemView;
        // Video cells show the image_view_video overlay, and tapping the cell starts the player.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.image_view_video).getVisibility());
        cell.findViewById(R.id.image_view_image_select).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity player = controller.get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
        // The player is given the private copy through a file URI, not the MediaStore item.
        assertEquals(Uri.fromFile(hidden("videoDir", "clip.mp4")).toString(), video.getVideoURIString());
        // onPrepared is called by hand through the shadow's listener; it starts playback and hides
        // the progress bar.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, player.findViewById(R.id.progressBar).getVisibility());

        // recreated (a rotation): hidden and locked until the login, not playing
        VideoView recreated = controller.recreate().get().findViewById(R.id.videoView);
        assertEquals(View.GONE, recreated.getVisibility());
        assertNotEquals(ShadowVideoView.START, shadowOf(recreated).getCurrentVideoState());
        assertTrue(Utilities.viewLoginUp);
    }

    @Test
    public void aVideoThatCannotBeStoredKeepsItsOriginal() throws Exception {
        // The file behind the MediaStore row is deleted through its DATA path, so the copy into
        // private storage has nothing to read.
        insertMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "gone.mp4", "video/mp4", new byte[]{1});
        try (Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            assertTrue(new File(cursor.getString(0)).delete());
        }
        open(VIDEOS);

        // Remove originals is on, yet the failed copy leaves the row in place. The result is only
        // a generic_error toast, no stored name (getVideosName is null) and a MediaStore count of
        // 1.
        hideThroughPicker(true, 0);

        TestSupport.waitFor(() -> context.getString(R.string.generic_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(DBController.getInstance(context).getVideosName());
        assertEquals(1, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void unhideThenDeleteAVideo() throws Exception {
        File copy = storeHidden(false, "clip.mp4", new byte[]{3, 1});
        open(VIDEOS);
        waitForItems(VIDEOS, 1);

        selectFirstAndChoose(VIDEOS, R.id.menu_item_unhide_image);
        TestSupport.waitFor(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        // Videos go to the public Movies folder with _PP appended, and clip.mp4 becomes
        // clip.mp4.mp4.
        File shown = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES + "_PP"), "clip.mp4.mp4");
        assertArrayEquals(new byte[]{3, 1}, Files.readAllBytes(shown.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shown.getAbsolutePath()));

        // Removing the only video empties the page. With no names left, getVideosName returns
        // null.
        selectFirstAndChoose(VIDEOS, R.id.menu_item_add_image);
        waitForItems(VIDEOS, 0);
        assertFalse(copy.exists());
        assertNull(DBController.getInstance(context).getVideosName());
    }

    @Test
    public void emptyPagesShowTheirEmptyText() {
        // With nothing stored, both the shown page and its neighbour 6 show their empty texts.
        open(IMAGES);
        TestSupport.waitFor(() -> errorView(IMAGES).getVisibility() == View.VISIBLE
                && errorView(VIDEOS).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.empty_images), errorView(IMAGES).getText().toString());
        assertEquals(context.getString(R.string.empty_videos), errorView(VIDEOS).getText().toString());
    }

    @Test
    public void pickerBackOrEmptyConfirmHidesNothing() throws Exception {
        insertMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg", "image/jpeg", new byte[]{1});
        open(IMAGES);

        // Back in the picker cancels: it finishes with RESULT_CANCELED. That result is not passed
        // to the main screen, and the next picker comes from a fresh add-button click.
        activity.findViewById(R.id.floatButtonAdd).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        SelectAlbumActivity picker = Robolectric.buildActivity(SelectAlbumActivity.class, started.intent).setup().get();
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        // a tap selects, a second tap deselects: the confirm returns an empty list
        hideThroughPicker(true, 0, 0);
        // A confirmed empty list stores nothing and keeps the original, even with remove originals
        // on.
        TestSupport.waitFor(() -> errorView(IMAGES).getVisibility() == View.VISIBLE);
        assertNull(DBController.getInstance(context).getImagesName());
        assertEquals(1, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void aNameAlreadyHiddenIsNotStoredTwice() throws Exception {
        // a.jpg is already hidden with byte 1. The MediaStore then offers a second a.jpg with byte
        // 2, and c.jpg.
        storeHidden(true, "a.jpg", new byte[]{1});
        insertMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg", "image/jpeg", new byte[]{2});
        insertMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "c.jpg", "image/jpeg", new byte[]{3});
        open(IMAGES);
        waitForItems(IMAGES, 1);

        hideThroughPicker(true, 0, 1);

        waitForItems(IMAGES, 2);
        ArrayList<String> names = DBController.getInstance(context).getImagesName();
        assertEquals(2, names.size());
        assertTrue(names.contains("a.jpg") && names.contains("c.jpg"));
        // The earlier a.jpg copy keeps byte 1: the duplicate name was not written over it, and the
        // name list holds a.jpg only once.
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(hidden("imgDir", "a.jpg").toPath()));
        // the skipped a.jpg was not stored: its original stays, c.jpg's is removed
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("a.jpg", cursor.getString(0));
        }
    }

    @Test
    public void unhideOfAnImageThatCannotBeCopiedTellsTheErrorAndFinishes() throws Exception {
        // The private file is deleted right after storing, so the name stays listed but the unhide
        // copy has no source.
        assertTrue(storeHidden(true, "a.jpg", new byte[]{1}).delete());
        open(IMAGES);
        waitForItems(IMAGES, 1);

        selectFirstAndChoose(IMAGES, R.id.menu_item_unhide_image);

        // The unhide still ends with "Done", and an "Error" toast was shown along the way.
        TestSupport.waitFor(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("Error"));
    }

    // --- helpers ---

    private void open(int page) {
        // Builds a new main screen on each call and moves the pager to page. It then waits until
        // both the images and the videos fragments have hidden their progress bars, so page 6 must
        // also have been created as the neighbour of page 5.
        activity = Robolectric.buildActivity(BaseListActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(page);
        TestSupport.waitFor(() -> fragment(IMAGES).getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && fragment(VIDEOS).getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
    }

    /** Opens the picker with the add button, taps the given cells, sets the remove choice, confirms. */
    private void hideThroughPicker(boolean removeOriginals, int... taps) {
        // The add button starts the picker for a result, and that same intent builds the picker.
        // The picker's result code and intent are then handed back to the main screen by hand with
        // receiveResult.
        activity.findViewById(R.id.floatButtonAdd).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectAlbumActivity.class.getName(), started.intent.getComponent().getClassName());
        SelectAlbumActivity picker = Robolectric.buildActivity(SelectAlbumActivity.class, started.intent).setup().get();
        GridView grid = picker.findViewById(R.id.grid_view_image_select);
        // Each tap clicks the grid child at index tap, with the same position and id. That matches
        // the adapter position only while the first shown cell is position 0. A position tapped
        // twice is selected and then deselected.
        for (int tap : taps)
            grid.performItemClick(grid.getChildAt(tap), tap, tap);
        ((CheckBox) picker.findViewById(R.id.check_box_delete_originals)).setChecked(removeOriginals);
        picker.findViewById(R.id.button_confirm_selection).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Long-presses the first cell, which starts the contextual action bar, and picks one of its items. */
    private void selectFirstAndChoose(int page, int itemId) {
        RecyclerView grid = fragment(page).getView().findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_view_image_select).performLongClick();
        // The action mode is read by reflection from the fragment's private actionMode field, and
        // the item is fired by its id on that mode's menu.
        ActionMode mode = ReflectionHelpers.getField(fragment(page), "actionMode");
        mode.getMenu().performIdentifierAction(itemId, 0);
    }

    private RecyclerView waitForItems(int page, int items) {
        RecyclerView grid = fragment(page).getView().findViewById(R.id.recyclerView);
        // The wait needs three things: the item count, the progress bar gone, and the last
        // position bound so later findViewHolderForAdapterPosition calls find it. For items = 2
        // that is position 1; for 0 the last check is skipped.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == items
                && fragment(page).getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && (items == 0 || grid.findViewHolderForAdapterPosition(items - 1) != null));
        return grid;
    }

    private AbstractFragment fragment(int page) {
        // android:switcher:<pager id>:<position> is the tag format FragmentPagerAdapter gives its
        // fragments, so this finds the page's fragment without going through the adapter.
        return (AbstractFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + page);
    }

    private TextView errorView(int page) {
        return fragment(page).getView().findViewById(R.id.text_view_error);
    }

    private void insertMedia(Uri collection, String name, String mime, byte[] bytes) throws Exception {
        // The row carries only the display name and the MIME type; the bytes are written through
        // the new item's output stream.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        Uri item = resolver.insert(collection, values);
        try (OutputStream out = resolver.openOutputStream(item)) {
            out.write(bytes);
        }
    }

    private int count(Uri collection) {
        // Counts all rows of the collection.
        try (Cursor cursor = resolver.query(collection, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** A file hidden beforehand the way the pages store them. */
    private File storeHidden(boolean image, String name, byte[] bytes) throws Exception {
        File source = new File(context.getCacheDir(), name);
        Files.write(source.toPath(), bytes);
        // Storage.storeImage or storeVideo must report success. The returned File comes from
        // hidden, the location where the copy is expected, not a path Storage hands back.
        assertTrue(image ? Storage.storeImage(context, source.getPath(), name) : Storage.storeVideo(context, source.getPath(), name));
        return hidden(image ? "imgDir" : "videoDir", name);
    }

    private File hidden(String dir, String name) {
        // The app-private directory from Context.getDir, where the hidden copies are kept.
        return new File(context.getDir(dir, Context.MODE_PRIVATE), name);
    }
}
