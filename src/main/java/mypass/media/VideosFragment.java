/*
 * Shows the user's stored videos in a grid, lets them be picked by long press, and deletes or
 * copies the picked ones back to public storage, while hideVideos brings new videos in. Each
 * background job is an RxJava Observable that does file and database work on an io thread and then
 * updates the UI on the main thread: progress bar, list refill, adapter refresh, error dialog or
 * toast. All jobs share the videos list, which the adapter also displays, and the isSelected flags
 * on its beans. countSelected, selection and actionMode together track the contextual action bar
 * that drives delete and unhide.
 */
package mypass.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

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

public class VideosFragment extends AbstractFragment {

    private View view;
    private GridLayoutManager grid;
    private TextView errorDisplay;
    private ProgressBar progressBar;
    private ImageAdapter adapter;
    /**
     * Shared with the adapter, which is built over this same list, so it is only cleared and
     * refilled in place and never replaced while the view lives; onDestroy sets it to null, which
     * the later null checks guard against.
     */
    private ArrayList<MediaBean> videos = new ArrayList<>();
    /**
     * Number of beans whose isSelected is true; kept in step by toggleSelection, and reset to zero
     * by onCreateActionMode and deselectAll.
     */
    private int countSelected;
    private ActionMode actionMode;
    /**
     * True while taps toggle selection instead of opening the player; set by a long press and
     * cleared when the count reaches zero, a menu action runs or the action mode ends.
     */
    private boolean selection = false;

    public static VideosFragment createInstance() {
        return new VideosFragment();
    }

    /**
     * Retains the instance across activity recreation, so the fields and the loaded list survive a
     * configuration change instead of being rebuilt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientationBasedUI(newConfig.orientation);
    }

    /**
     * Releases the adapter's resources and drops the list; any callback that fires after this
     * finds videos null and skips the refill.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        videos = null;
        if (adapter != null) {
            adapter.releaseResources();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.view = inflater.inflate(R.layout.images_fragment, container, false);
        initLayouts();

        return this.view;
    }

    /**
     * Loading starts here rather than in onCreateView, so the view, adapter and progress bar
     * already exist when the results arrive.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getVideos();
    }

    private void initLayouts() {
        this.errorDisplay = this.view.findViewById(R.id.text_view_error);
        this.errorDisplay.setText(getString(R.string.empty_videos));
        this.errorDisplay.setVisibility(View.INVISIBLE);

        this.progressBar = this.view.findViewById(R.id.progress_bar);

        RecyclerView recyclerView = this.view.findViewById(R.id.recyclerView);

        recyclerView.setHasFixedSize(true);
        this.grid = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(this.grid);

        // The adapter is handed the shared list itself, so later in-place refills appear after
        // notifyDataSetChanged.
        this.adapter = new ImageAdapter(getContext(), this.videos, 2);
        recyclerView.setAdapter(this.adapter);

        // Run after grid and adapter are assigned, since orientationBasedUI sets both the cell
        // width and the span count.
        this.orientationBasedUI(getResources().getConfiguration().orientation);

        // In normal mode a tap opens the player; in selection mode it toggles the item, and when
        // the count falls to zero the action mode ends, e.g. tapping the only selected item gives
        // 0 and finishes it.
        this.adapter.setOnItemClickListener((view, position) -> {

            if (!selection) {
                goToVideoPlayerActivity(adapter.getItemAt(position));
            }
            else {
                toggleSelection(position);
                if (actionMode != null) {
                    actionMode.setTitle(countSelected+" "+getString(R.string.selected));
                    if (countSelected == 0) {
                        this.selection = false;
                        actionMode.finish();
                    }
                }
            }

        });

        // The action mode is started before toggling because onCreateActionMode resets
        // countSelected to zero; in the other order the first selection would be wiped, leaving a
        // count of 0 with one item flagged.
        this.adapter.setOnLongPressListener((view, position) -> {
            this.selection = true;


            if (this.actionMode == null && this.getActivity() != null) {
                actionMode = getActivity().startActionMode(callback);
            }
            // Long-pressing an item that is already selected unselects it, so the count can reach
            // zero here too and close the mode.
            toggleSelection(position);

            if (actionMode != null) {
                actionMode.setTitle(countSelected+" "+getString(R.string.selected));
                if (countSelected == 0) {
                    this.selection = false;
                    actionMode.finish();
                }
            }

        });
    }

    /**
     * The bean is wrapped in a Bundle under "bean" and that Bundle is again stored under "bean",
     * so the player must read the Bundle extra first and then the parcelable inside it.
     */
    private void goToVideoPlayerActivity(MediaBean bean) {
        BaseListActivity.activeUser = true;
        Intent intent = new Intent(getContext(), VideoPlayerActivity.class);

        Bundle bundle = new Bundle();
        bundle.putParcelable("bean", bean);

        intent.putExtra("bean", bundle);
        this.startActivity(intent);
    }


    /**
     * Portrait shows 3 columns and anything else 5, with each cell an even share of the screen
     * width, e.g. 1080 px gives 360 px cells in portrait and 1920 px gives 384 px in landscape. If
     * the WindowManager is null the metrics stay zero, so the width becomes 0. grid must already
     * exist, which initLayouts ensures.
     */
    private void orientationBasedUI(int orientation) {

        if (this.getContext() == null) {
            return;
        }


        WindowManager window = (WindowManager) this.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();

        if (window != null) {
            window.getDefaultDisplay().getMetrics(metrics);
        }

        if (adapter != null) {
            // Integer division drops the remainder, so cells may total a few pixels less than the
            // screen width.
            int width = orientation == Configuration.ORIENTATION_PORTRAIT ? metrics.widthPixels/3 : metrics.widthPixels/5;
            adapter.setWidth(width);
        }

        this.grid.setSpanCount(orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 5);
    }

    private void showProgressBar() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void dismissProgressBar() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Finishing the mode triggers onDestroyActionMode, which clears any remaining selection flags
     * and resets the action-mode state.
     */
    private void hideActionMode() {
        if (this.actionMode != null) {
            this.actionMode.finish();
        }
    }


    /**
     * Removes the file and database row of every selected video off the main thread, then refills
     * the list with only the unselected beans collected in temp. The list is read on the io thread
     * and rewritten on the main thread after completion. Any exception in the loop skips
     * onComplete, so the list is left unchanged and an error dialog is shown instead.
     */
    private void deleteVideos() {
        ArrayList<MediaBean> temp = new ArrayList<>();
        Observable.create((ObservableEmitter<Void> e) -> {
            DBController dbController = DBController.getInstance(this.getContext());
            int size = this.videos.size();

            for (int i=0; i<size; i++) {
                if (this.videos.get(i).isSelected) {
                    long id = this.videos.get(i).id;
                    File file = new File(this.videos.get(i).path);
                    // The boolean result of delete is not checked, so the database row is removed
                    // and the bean dropped from the list whatever it returns.
                    file.delete();
                    dbController.deleteVideo(id);
                }
                else {
                    temp.add(this.videos.get(i));
                }
            }

            e.onComplete();

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
            @Override
            public void onSubscribe(Disposable d) {
                showProgressBar();
            }

            @Override
            public void onNext(Void aVoid) {

            }

            @Override
            public void onError(Throwable e) {

                dismissProgressBar();
                hideActionMode();

                if(getActivity() == null) {
                    return;
                }

                // The dialog needs an attached activity; when the fragment is detached the error
                // is shown nowhere.
                new AlertDialog.Builder(getActivity())
                        .setPositiveButton("OK", (dialog, which) -> {

                        })
                        .setTitle(R.string.error_lbl)
                        .setMessage(R.string.generic_error)
                        .create()
                        .show();
            }

            @Override
            public void onComplete() {
                dismissProgressBar();
                // Refilled in place, on the main thread that the adapter reads it on; the adapter
                // holds this list and sees the change after notifyDataSetChanged.
                if (videos != null) {
                    videos.clear();
                    videos.addAll(temp);
                }
                adapter.notifyDataSetChanged();
                // Ending the mode here runs deselectAll over the refilled list, which resets
                // countSelected to zero.
                hideActionMode();
            }
        });
    }

    /**
     * Reads id, path and name of every stored video into a fresh local list on the io thread, then
     * swaps its contents into the shared list on the main thread. It emits false for an empty
     * result, which shows the empty message instead of a grid, and true otherwise.
     */
    private void getVideos() {

        ArrayList<MediaBean> loaded = new ArrayList<>();
        Observable.create((ObservableEmitter<Boolean> e) -> {
            MediaBean bean;

            //query for videos
            Cursor cursor = DBController.getInstance(this.getContext()).getAllVideos();
            if (cursor.getCount() == 0) {
                cursor.close();
                e.onNext(false);
                e.onComplete();
                return;
            }

            // The do-while reads the current row before moving, so it relies on the cursor already
            // resting on its first row whenever the count is nonzero.
            do {
                bean = new MediaBean();
                bean.path = cursor.getString(cursor.getColumnIndex("path"));
                bean.name = cursor.getString(cursor.getColumnIndex("name"));
                bean.id = cursor.getLong(cursor.getColumnIndex("_id"));
                loaded.add(bean);

            }while(cursor.moveToNext());
            cursor.close();
            e.onNext(true);
            e.onComplete();

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {

                    // Holds the single value emitted before completion; it stays false if onError
                    // ends the stream first.
                    private boolean result = false;

                    @Override
                    public void onSubscribe(Disposable d) {
                        showProgressBar();
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        this.result = aBoolean;
                    }

                    @Override
                    public void onError(Throwable e) {

                        dismissProgressBar();

                        if(getActivity() == null) {
                            return;
                        }

                        new AlertDialog.Builder(getActivity())
                                .setPositiveButton("OK", (dialog, which) -> {

                                })
                                .setTitle(R.string.error_lbl)
                                .setMessage(R.string.generic_error)
                                .create()
                                .show();
                    }

                    @Override
                    public void onComplete() {
                       dismissProgressBar();
                       if (this.result) {
                           // The shared list is refilled here, on the main thread.
                           if (videos != null) {
                               videos.clear();
                               videos.addAll(loaded);
                           }
                           adapter.notifyDataSetChanged();
                           if (errorDisplay.getVisibility() == View.VISIBLE)
                               errorDisplay.setVisibility(View.GONE);
                       } else {
                           errorDisplay.setVisibility(View.VISIBLE);
                       }
                    }
                });
    }


    /**
     * Copies each selected video into public storage and clears its flag on the io thread; the
     * stored copy and the database row are kept, so the list keeps the same items and only needs a
     * refresh. A failure in one copy is reported by unhideVideo and the loop continues.
     */
    private void unhideVideos() {

        Observable.create((ObservableEmitter<Void> e) -> {
            int size = this.videos.size();

            for (int i=0; i<size; i++) {
                if (this.videos.get(i).isSelected) {
                    String path = this.videos.get(i).path;
                    String name = this.videos.get(i).name;
                    this.videos.get(i).isSelected = false;
                    this.unhideVideo(path, name);
                }
            }
            e.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
            @Override
            public void onSubscribe(Disposable d) {
                showProgressBar();
            }

            @Override
            public void onNext(Void aVoid) {

            }

            @Override
            public void onError(Throwable e) {

                dismissProgressBar();
                hideActionMode();

                if(getActivity() == null) {
                    return;
                }

                new AlertDialog.Builder(getActivity())
                        .setPositiveButton("OK", (dialog, which) -> {

                        })
                        .setTitle(R.string.error_lbl)
                        .setMessage(R.string.generic_error)
                        .create()
                        .show();
            }

            @Override
            public void onComplete() {
                dismissProgressBar();
                adapter.notifyDataSetChanged();
                // All flags are already cleared, but countSelected is not, so ending the mode
                // still runs deselectAll, which sets the count back to zero.
                hideActionMode();
                //todo string
                Toast.makeText(getContext(), "Done",Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Copies the file to a folder named after the public Movies directory with a suffix added,
     * using the bean name plus the source extension, e.g. path "/x/a1.mp4" with name "clip" gives
     * "clip.mp4". The path must contain a dot: lastIndexOf then returns -1, substring throws, and
     * the exception ends the calling Observable through onError.
     */
    private void unhideVideo(String path, String name) {

        File toDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES + "_PP");

        // The mkdirs result is ignored; if the folder cannot be created, opening the output stream
        // fails with an IOException and the error toast is shown.
        toDir.mkdirs();

        int index = path.lastIndexOf('.');
        String ext = path.substring(index, path.length());

        File from = new File(path);
        File to = new File(toDir, name + ext);
        FileChannel src = null;
        FileChannel dst = null;

        try {
            try {
                src = new FileInputStream(from).getChannel();
                dst = new FileOutputStream(to).getChannel();

                // A single transferFrom of the whole source size starting at position 0 writes the
                // copy.
                dst.transferFrom(src, 0, src.size());
            }
            finally {
                if(src != null) {
                    src.close();
                }

                if(dst != null) {
                    dst.close();
                }
            }
        } catch (IOException error) {
            // This runs on an io thread, so the toast is shown on the main thread.
            AndroidSchedulers.mainThread().scheduleDirect(() -> Toast.makeText(getContext(), "Error", Toast.LENGTH_SHORT).show());
        }

        // The scan runs even after a failed copy and requests indexing of the target path, so the
        // new file can appear in media apps.
        MediaScannerConnection.scanFile(getContext(),
                new String[] { to.getAbsolutePath()}, null,
                (scannedPath, uri) -> { });
    }


    /**
     * Stores each given video unless one with the same name is already recorded. When delete is
     * set, the source entries of the videos stored are also removed from MediaStore. A failure on
     * one video sets a flag and the rest are still processed.
     */
    public void hideVideos(ArrayList<MediaBean> videos, boolean delete) {

        Observable.create((ObservableEmitter<Boolean> e) -> {
            // With a null name list every video is stored; otherwise videos whose name is already
            // recorded are skipped without counting as an error.
            ArrayList<String> names = DBController.getInstance(this.getContext()).getVideosName();

            boolean videoError = false;
            ArrayList<MediaBean> stored = new ArrayList<>();

            if (names != null) {
                for (MediaBean bean : videos) {
                    if (!this.existsName(bean.name, names)) {
                        //store video
                        boolean isStored = Storage.storeVideo(this.getContext(), bean.path, bean.name);

                        if (!isStored) {
                            videoError = true;
                        }
                        else {
                            stored.add(bean);
                        }
                    }
                }
            }
            else {
                for (MediaBean bean : videos) {
                    //store video
                    boolean isStored = Storage.storeVideo(this.getContext(), bean.path, bean.name);

                    if (!isStored) {
                        videoError = true;
                    }
                    else {
                        stored.add(bean);
                    }
                }
            }

            // Only the videos stored here lose their public entry; one that failed or was skipped
            // as an existing name is kept.
            if (delete) {
                for (MediaBean bean : stored) {
                    if (getContext() != null) {
                        getContext().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Video.Media.DATA + "=?", new String[] { new File(bean.path).getPath() });
                    }
                }
            }

            // Emitted as a single flag: true when at least one store failed, whether or not others
            // succeeded.
            e.onNext(videoError);
            e.onComplete();

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {

                    private boolean videoError = false;


                    @Override
                    public void onSubscribe(Disposable d) {
                        showProgressBar();
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        this.videoError = aBoolean;
                    }

                    @Override
                    public void onError(Throwable e) {

                        dismissProgressBar();

                        if(getActivity() == null) {
                            return;
                        }

                        new AlertDialog.Builder(getActivity())
                                .setPositiveButton("OK", (dialog, which) -> {

                                })
                                .setTitle(R.string.error_lbl)
                                .setMessage(R.string.generic_error)
                                .create()
                                .show();
                    }


                    @Override
                    public void onComplete() {
                        dismissProgressBar();
                        // The list is reloaded from the database after each run, so newly stored
                        // videos appear without any in-memory insert.
                        getVideos();
                        if (this.videoError) {
                            Toast.makeText(getActivity(), "Error. Some videos were not hidden", Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }


    /**
     * Linear scan with exact, case-sensitive equals; an empty name list gives false.
     */
    private boolean existsName(String name, ArrayList<String> videosNames) {
        for (String videoName : videosNames) {
            if (videoName.equals(name))
                return true;
        }

        return false;
    }

    private final ActionMode.Callback callback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_contextual_action_bar_delete, menu);
            // The mode is recorded here as well as by the caller of startActionMode, so it is
            // already set while that call is still running.
            actionMode = mode;
            // Each new action mode starts counting from zero; long press toggles only after this
            // runs.
            countSelected = 0;
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Clearing selection first means taps during the background job open the player
                // instead of toggling.
                case R.id.menu_item_add_image:
                    //"delete"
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

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Flags are only cleared when something is still counted; after delete or unhide this
            // resets the count left from the finished action.
            if (countSelected > 0) {
                deselectAll();
            }
            selection = false;
            actionMode = null;
        }
    };


    /**
     * Flips one bean's flag and adjusts the count to match, so toggling the same position twice
     * leaves both unchanged. The position must be a valid index in the shared list.
     */
    private void toggleSelection(int pos) {
        this.videos.get(pos).isSelected = !this.videos.get(pos).isSelected;

        if (this.videos.get(pos).isSelected) {
            countSelected++;
        }
        else {
            countSelected--;
        }

        // Refreshes every cell rather than one position, so the selection highlight is redrawn
        // everywhere.
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Clears every flag and sets the count to zero in one pass, keeping countSelected equal to the
     * number of flagged beans.
     */
    private void deselectAll() {
        int size = this.videos.size();

        for (int i=0; i<size; i++) {
            this.videos.get(i).isSelected = false;
        }

        countSelected = 0;
        this.adapter.notifyDataSetChanged();
    }


}
