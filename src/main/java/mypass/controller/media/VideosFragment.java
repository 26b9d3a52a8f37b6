/*
 * Lists the hidden videos stored in the app database in a grid and lets the user delete them, copy
 * them back to public storage, or import new ones. Each data operation builds four runnables and
 * hands them to the shared Task in this order: one that shows the progress bar, a job that touches
 * files and the database, a result and an error handler, both of which post their UI work through
 * runOnUiThread. The videos list is one ArrayList instance shared with ImageAdapter, so every
 * reload refills it in place. Selection lives in the beans' isSelected flags together with
 * countSelected, selection and actionMode, which the click listeners and the ActionMode callback
 * keep in step.
 */
package mypass.controller.media;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import mypass.adapters.ImageAdapter;
import mypass.adapters.MediaBean;
import mypass.controller.AbstractFragment;
import mypass.controller.BaseListActivity;
import mypass.controller.R;
import mypass.datasource.DBController;
import mypass.utilities.Storage;
import mypass.utilities.async.Task;

public class VideosFragment extends AbstractFragment {

    /**
     * The same instance is given to ImageAdapter in initLayouts. It is set to null in onDestroy,
     * which is why the result handlers check it before refilling.
     */
    private ArrayList<MediaBean> videos;
    private TextView errorDisplay;
    private ProgressBar progressBar;
    private GridLayoutManager grid;
    private ImageAdapter adapter;
    private View view;
    /**
     * True while multi-select is active. A tap then toggles an item instead of opening the player.
     */
    private boolean selection;
    /**
     * Number of beans whose isSelected is true, kept up to date by toggleSelection. When it drops
     * to 0 the action mode is finished.
     */
    private int countSelected;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode.
     */
    private ActionMode actionMode;
    /**
     * One Task is shared by getAccounts, hideVideos, deleteVideos and unhideVideos, and it is
     * closed in onDestroy.
     */
    private final Task task = new Task(true);

    public VideosFragment() {
        videos = new ArrayList<>();
        selection = false;
    }

    public static VideosFragment createInstance() {
        return new VideosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment object survives configuration changes, so videos, adapter state and task
        // are kept. onConfigurationChanged then only has to recompute the columns.
        setRetainInstance(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes both the span count and the item width.
        orientationBasedUI(newConfig.orientation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before the adapter is released; any job still running on videos after this would
        // hit null.
        videos = null;
        if (adapter != null) {
            adapter.releaseResources();
        }
        task.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.images_fragment, container, false);
        // Must run after view is assigned, because initLayouts looks up every child through
        // view.findViewById.
        initLayouts();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts only after onCreateView has built the views, since the result handler
        // uses errorDisplay and adapter.
        getAccounts();
    }

    // Initializes the fragment's views.
    private void initLayouts() {
        // Error
        errorDisplay = view.findViewById(R.id.text_view_error);
        errorDisplay.setText(getString(R.string.empty_videos));
        errorDisplay.setVisibility(View.INVISIBLE);
        // ProgressBar
        progressBar = view.findViewById(R.id.progress_bar);
        // RecyclerView
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // Created with 3 columns and then corrected by orientationBasedUI below. It has to exist
        // before that call, which uses grid without a null check.
        grid = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(grid);
        // The adapter reads the shared videos list directly rather than a copy, so it only needs
        // notifyDataSetChanged after the list changes.
        adapter = new ImageAdapter(getContext(), videos, 2);
        recyclerView.setAdapter(adapter);
        int currentOrientation = getResources().getConfiguration().orientation;
        orientationBasedUI(currentOrientation);
        // Outside selection mode a tap opens the player. Inside it, the tap toggles the item and
        // updates the title. For example, with one item selected, tapping it makes countSelected
        // 0, which clears selection and finishes the mode.
        adapter.setOnItemClickListener((view, position) -> {
            if (!selection) {
                goToVideoPlayerActivity(adapter.getItemAt(position));
            }
            else {
                toggleSelection(position);
                if (actionMode != null) {
                    actionMode.setTitle(countSelected + " " + getString(R.string.selected));
                    if (countSelected == 0) {
                        selection = false;
                        actionMode.finish();
                    }
                }
            }
        });
        // A long press enters selection mode and starts the action mode only if none is active,
        // then toggles the item. A long press on an item that is already the only selected one
        // drops the count to 0 and ends the mode.
        adapter.setOnLongPressListener((view, position) -> {
            selection = true;
            if (actionMode == null && getActivity() != null) {
                actionMode = getActivity().startActionMode(callback);
            }
            toggleSelection(position);
            if (actionMode != null) {
                actionMode.setTitle(countSelected + " " + getString(R.string.selected));
                if (countSelected == 0) {
                    selection = false;
                    actionMode.finish();
                }
            }
        });
    }

    // Opens the video player activity.
    private void goToVideoPlayerActivity(MediaBean bean) {
        BaseListActivity.activeUser = true;
        Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
        Bundle bundle = new Bundle();
        // The bean is wrapped in a Bundle stored as the extra "bean", and the Parcelable inside it
        // also uses the key "bean". The receiver must unwrap both levels.
        bundle.putParcelable("bean", bean);
        intent.putExtra("bean", bundle);
        startActivity(intent);
    }

    // Update items width based on device orientation.
    private void orientationBasedUI(int orientation) {
        // When detached, the method returns before touching the grid as well as the widths.
        if (getContext() == null) {
            return;
        }
        WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // If there is no WindowManager, the metrics stay at zero and every item width becomes 0.
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }
        if (adapter != null) {
            // Item width follows the number of columns
            int width;
            // The width is the screen width divided by the column count. For example, 1080 px in
            // portrait gives 1080/3 = 360 per item, and 1920 px in landscape gives 1920/5 = 384.
            if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                // portrait
                width = (metrics.widthPixels) / 3;
            }
            else {
                // landscape
                width = (metrics.widthPixels) / 5;
            }
            adapter.setWidth(width);
        }
        // The span count uses the same 3/5 split as the width divisor above, so the items fill a
        // row exactly.
        grid.setSpanCount(orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 5);
    }

    // Shows the ProgressBar.
    private void showProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    // Dismisses the ProgressBar.
    private void dismissProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    // Dismiss the action mode, if it exists.
    // Useful when all elements of the collection have been deleted.
    private void hideActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    // ActionMode implementation.
    private final ActionMode.Callback callback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            // This menu's item menu_item_add_image triggers deleteVideos, and
            // menu_item_unhide_image triggers unhideVideos.
            inflater.inflate(R.menu.menu_contextual_action_bar_delete, menu);
            actionMode = mode;
            // Counting starts from zero for each new mode. Beans flagged by an earlier mode are
            // cleared in onDestroyActionMode.
            countSelected = 0;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_item_add_image:
                    // Selection is turned off before the job starts, so taps during the job open
                    // the player instead of toggling items.
                    selection = false;
                    deleteVideos();
                    return true;
                case R.id.menu_item_unhide_image:
                    selection = false;
                    unhideVideos();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Flags are only cleared when something is still counted as selected.
            // onDestroyActionMode runs when hideActionMode finishes the mode after a delete or an
            // unhide.
            if (countSelected > 0) {
                deselectAll();
            }
            selection = false;
            actionMode = null;
        }
    };

    // Deletes videos and their respective rows in the database.
    private void deleteVideos() {
        Runnable progress = this::showProgressBar;
        // Collects the unselected beans on the job side. The result handler then swaps them into
        // videos.
        ArrayList<MediaBean> list = new ArrayList<>();
        Runnable job = () -> {
            DBController databaseHelper = DBController.getInstance(getContext());
            // For each selected bean, the file is deleted and its database row removed by id.
            // Every other bean is kept.
            for (int i = 0, length = videos.size(); i < length; i++) {
                if (videos.get(i).isSelected) {
                    long id = videos.get(i).id;
                    // The boolean returned by File.delete is ignored, so the database row is
                    // removed even if the file stays on disk.
                    new File(videos.get(i).path).delete();
                    databaseHelper.deleteVideo(id);
                }
                else {
                    list.add(videos.get(i));
                }
            }
        };
        // Relies on the fragment still having an activity when the job finishes.
        Runnable result = () -> getActivity().runOnUiThread(() -> {
            dismissProgressBar();
            // The list is refilled in place rather than replaced, because the adapter holds this
            // same ArrayList instance; it is changed here, on the thread the adapter reads it on.
            if (videos != null) {
                videos.clear();
                videos.addAll(list);
            }
            adapter.notifyDataSetChanged();
            hideActionMode();
        });
        // On failure the list is not refilled, so the grid keeps showing every item.
        Runnable errorResult = () -> getActivity().runOnUiThread(() -> {
            dismissProgressBar();
            hideActionMode();
            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setPositiveButton("OK", (dialogInterface, i) -> {
                    })
                    .setTitle(R.string.error_lbl)
                    .setMessage(R.string.generic_error)
                    .create();
            alert.show();
        });
        task.execute(progress, job, result, errorResult);
    }

    // Copies the selected videos back to public storage.
    private void unhideVideos() {
        Runnable progress = this::showProgressBar;
        Runnable job = () -> {
            // Each selected bean is copied out one at a time. The hidden file and its database row
            // are left in place.
            for (int i = 0, length = videos.size(); i < length; i++) {
                if (videos.get(i).isSelected) {
                    String path = videos.get(i).path;
                    String name = videos.get(i).name;
                    // The flag is cleared before copying, so a failed copy still leaves the item
                    // deselected; countSelected is left unchanged, so the later hideActionMode
                    // still runs deselectAll.
                    videos.get(i).isSelected = false;
                    unhideVideo(path, name);
                }
            }
        };
        Runnable result = () -> getActivity().runOnUiThread(() -> {
            dismissProgressBar();
            adapter.notifyDataSetChanged();
            hideActionMode();
            // Shown even if some copies failed; each failed copy shows its own "Error" toast from
            // unhideVideo.
            Toast.makeText(getContext(), "Done", Toast.LENGTH_LONG).show();
        });
        Runnable errorResult = () -> getActivity().runOnUiThread(() -> {
            dismissProgressBar();
            hideActionMode();
            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setPositiveButton("OK", (dialogInterface, i) -> {
                    })
                    .setTitle(R.string.error_lbl)
                    .setMessage(R.string.generic_error)
                    .create();
            alert.show();
        });
        task.execute(progress, job, result, errorResult);
    }

    // Copies a hidden video into the public Movies_PP directory under the given name
    // and asks the media scanner to index it. The hidden copy is kept.
    private void unhideVideo(String path, String name) {
        // The target is the public Movies directory name with "_PP" appended. The boolean returned
        // by mkdirs is ignored, so a directory that already exists is fine.
        File saveDirectory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES + "_PP"
        );
        saveDirectory.mkdirs();
        // Takes the text from the last dot to the end, dot included. For example, "/x/clip.mp4"
        // gives ".mp4", and the copy is named name + ".mp4".
        String fileExtension = path.substring(path.lastIndexOf('.'), path.length());
        File source = new File(path);
        File destination = new File(saveDirectory, name + fileExtension);
        FileChannel srcChannel = null, dstChannel = null;
        try {
            try {
                srcChannel = new FileInputStream(source).getChannel();
                dstChannel = new FileOutputStream(destination).getChannel();
                // Copies srcChannel.size() bytes starting at position 0. FileOutputStream
                // truncates an existing destination, so a file with the same name is overwritten.
                dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
            }
            finally {
                // Both channels are closed in the inner finally whether the copy succeeded or
                // failed. A failure while closing also reaches the outer catch.
                if (srcChannel != null) {
                    srcChannel.close();
                }
                if (dstChannel != null) {
                    dstChannel.close();
                }
            }
        } catch (IOException e) {
            // This runs on the task's worker thread, so the Toast is shown on the main thread.
            getActivity().runOnUiThread(() -> Toast.makeText(getContext(), "Error", Toast.LENGTH_SHORT).show());
        }
        // The scan is requested even when the copy failed, and its completion callback does
        // nothing.
        MediaScannerConnection.scanFile(getContext(), new String[]{destination.getAbsolutePath()}, null,
                (scannedPath, uri) -> {});
    }

    // Stores the given videos through Storage, skipping names already saved,
    // and optionally removes the originals of those stored from the MediaStore.
    public void hideVideos(ArrayList<MediaBean> beans, boolean delete) {
        // A one-element array lets the job lambda record a failure that the result handler reads
        // later.
        boolean[] result = {true};
        Runnable progress = this::showProgressBar;
        Runnable job = () -> {
            ArrayList<MediaBean> stored = new ArrayList<>();
            DBController dbHelper = DBController.getInstance(getContext());
            // When the name list is null, every bean is stored without the duplicate check.
            ArrayList<String> videosNames = dbHelper.getVideosName();
            if (videosNames != null) {
                for (MediaBean bean : beans) {
                    // A bean whose name exactly matches a stored name is skipped silently and does
                    // not set result[0] to false.
                    if (!existsName(bean.name, videosNames)) {
                        if (!Storage.storeVideo(getContext(), bean.path, bean.name)) {
                            result[0] = false;
                        }
                        else {
                            stored.add(bean);
                        }
                    }
                }
            }
            else {
                for (MediaBean bean : beans) {
                    if (!Storage.storeVideo(getContext(), bean.path, bean.name)) {
                        result[0] = false;
                    }
                    else {
                        stored.add(bean);
                    }
                }
            }
            // Only the originals stored here are removed from the MediaStore; one whose store
            // failed or whose name was skipped as a duplicate is kept.
            if (delete) {
                for (MediaBean bean : stored) {
                    if (getContext() != null) {
                        // Each row is deleted by its own item URI (the picker's id is the MediaStore
                        // _ID); the delete is skipped if the fragment has lost its context.
                        getContext().getContentResolver().delete(
                                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, bean.id), null, null);
                    }
                }
            }
        };
        Runnable resultRunnable = () -> getActivity().runOnUiThread(() -> {
            // Updates the UI
            dismissProgressBar();
            // After an import the whole list is reloaded from the database rather than patched.
            getAccounts();
            // The job finished, but at least one Storage.storeVideo call returned false.
            if (!result[0]) {
                Toast.makeText(getActivity(), R.string.generic_error, Toast.LENGTH_LONG).show();
            }
        });
        Runnable errorResult = () -> getActivity().runOnUiThread(() -> {
            dismissProgressBar();
            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setPositiveButton("OK", (dialogInterface, i) -> {
                    })
                    .setTitle(R.string.error_lbl)
                    .setMessage(R.string.generic_error)
                    .create();
            alert.show();
        });
        task.execute(progress, job, resultRunnable, errorResult);
    }

    /**
     * Linear, case-sensitive match of name against every stored name.
     */
    private boolean existsName(String name, ArrayList<String> videosNames) {
        for (String videoName : videosNames) {
            if (videoName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private void toggleSelection(int position) {
        // The count moves with the flag, so toggling the same position twice returns both to their
        // earlier values.
        videos.get(position).isSelected = !videos.get(position).isSelected;
        if (videos.get(position).isSelected) {
            countSelected++;
        }
        else {
            countSelected--;
        }
        // The whole grid is refreshed, not just the toggled item.
        adapter.notifyDataSetChanged();
    }

    private void deselectAll() {
        // Clears every flag and resets the count to zero, keeping the two in agreement.
        for (int i = 0, length = videos.size(); i < length; i++) {
            videos.get(i).isSelected = false;
        }
        countSelected = 0;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void filterAccountsBy(CharSequence query) {
        // No filtering for videos
    }

    @Override
    public void getAccounts() {
        // Stays false when the cursor has no rows, and the result handler then shows the
        // empty-videos message.
        boolean[] result = {false};
        ArrayList<MediaBean> loaded = new ArrayList<>();
        Runnable progress = this::showProgressBar;
        Runnable job = () -> {
            DBController dbHelper = DBController.getInstance(getContext());
            Cursor cursor = dbHelper.getAllVideos();
            try {
                if (cursor.getCount() != 0) {
                    do {
                        MediaBean bean = new MediaBean();
                        // Each bean gets path, name and _id from the current row. The id is what
                        // deleteVideos later passes to deleteVideo.
                        bean.path = cursor.getString(cursor.getColumnIndex("path"));
                        bean.name = cursor.getString(cursor.getColumnIndex("name"));
                        bean.id = cursor.getLong(cursor.getColumnIndex("_id"));
                        loaded.add(bean);
                    } while (cursor.moveToNext());
                    result[0] = true;
                }
            }
            finally {
                // The cursor is closed whether the rows were read fully or an exception left the
                // loop early.
                if (cursor != null) {
                    cursor.close();
                }
            }
        };
        Runnable resultRunnable = () -> getActivity().runOnUiThread(() -> {
                dismissProgressBar();
                if (result[0]) {
                    // The rows read by the job replace the list here, on the main thread.
                    if (videos != null) {
                        videos.clear();
                        videos.addAll(loaded);
                    }
                    adapter.notifyDataSetChanged();
                    // Hides the empty message left over from an earlier load that found no rows.
                    if (errorDisplay.getVisibility() == View.VISIBLE) {
                        errorDisplay.setVisibility(View.GONE);
                    }
                }
                else {
                    // When no rows were found, videos is not cleared, so the grid keeps its
                    // previous items and the message is shown.
                    errorDisplay.setVisibility(View.VISIBLE);
                }
        });
        // Shown when the job fails. The list and the empty message are left as they were.
        Runnable errorResult = () -> getActivity().runOnUiThread(() -> {
            dismissProgressBar();
            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setPositiveButton("OK", (dialogInterface, i) -> {
                    })
                    .setTitle(R.string.error_lbl)
                    .setMessage(R.string.generic_error)
                    .create();
            alert.show();
        });
        task.execute(progress, job, resultRunnable, errorResult);
    }
}
