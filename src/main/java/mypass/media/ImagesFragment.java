/*
 * Lists the app's hidden images in a grid and lets the user add images to it, copy selected ones
 * back to public storage, or delete them. getImages reads rows from DBController on an io thread
 * and refills the shared images list on the main thread. hideImages, unhideImages and deleteImages
 * run their file and database work in the same way, then refresh the grid. A tap opens
 * FullViewImageActivity unless selection mode is on. A long press starts a contextual action mode,
 * during which taps toggle each item's isSelected flag and countSelected tracks how many are set.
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

public class ImagesFragment extends AbstractFragment
{
    private ImageAdapter adapter;
    /**
     * Same list object the adapter shows, so it is refilled with clear/addAll rather than
     * reassigned; onDestroy sets it to null, and the background jobs and callbacks test for null
     * before using it.
     */
    private ArrayList<MediaBean> images = new ArrayList<>();
    private View view;
    private TextView errorDisplay;
    private ProgressBar progressBar;
    private GridLayoutManager grid;
    private boolean selection = false;
    /**
     * Number of items whose isSelected is true; kept in step by toggleSelection and deselectAll
     * and reset to 0 in onCreateActionMode.
     */
    private int countSelected;
    /**
     * Current contextual mode, or null; set in onCreateActionMode and cleared in
     * onDestroyActionMode.
     */
    private ActionMode actionMode;

    public static ImagesFragment createInstance()
    {
        return new ImagesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment instance, and with it the images list and selection state, is kept when the
        // activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.images_fragment, container, false);
        initLayouts();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // First load, run once the view and adapter exist, because onComplete touches both.
        getImages();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Later getImages or deleteImages completions then skip the list update instead of
        // refilling a list that is no longer shown.
        images = null;
        if(adapter != null)
        {
            adapter.releaseResources();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        orientationBasedUI(newConfig.orientation);
    }

    private void initLayouts()
    {
        errorDisplay = view.findViewById(R.id.text_view_error);
        errorDisplay.setVisibility(View.INVISIBLE);
        progressBar = view.findViewById(R.id.progress_bar);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        grid = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(grid);
        // The adapter gets the shared list itself, so each notifyDataSetChanged shows whatever
        // that list holds.
        adapter = new ImageAdapter(getContext(), images, 1);
        recyclerView.setAdapter(adapter);
        // Applies the column count and thumbnail width for the orientation the fragment starts in.
        orientationBasedUI(getResources().getConfiguration().orientation);
        // Example: with one item selected, tapping it again drops countSelected to 0, which leaves
        // selection mode and finishes the action bar.
        adapter.setOnItemClickListener((v, pos) ->
        {
            if (!selection)
            {
                displayImageActivity(pos);
            }
            else
            {
                toggleSelection(pos);
                if(actionMode != null)
                {
                    actionMode.setTitle(countSelected + " " + getString(R.string.selected));
                    if(countSelected == 0)
                    {
                        selection = false;
                        actionMode.finish();
                    }
                }
            }
        });
        adapter.setOnLongPressListener((v, pos) ->
        {
            selection = true;
            // startActionMode runs onCreateActionMode, which resets countSelected to 0, so the
            // toggle below makes it 1 for the first long-pressed item.
            if (actionMode == null && getActivity() != null)
            {
                actionMode = getActivity().startActionMode(callback);
            }
            // A long press on an item that is already selected deselects it, and the check below
            // can then end the mode.
            toggleSelection(pos);
            if(actionMode != null)
            {
                actionMode.setTitle(countSelected + " " + getString(R.string.selected));
                if(countSelected == 0)
                {
                    selection = false;
                    actionMode.finish();
                }
            }
        });
    }

    private void showProgressBar()
    {
        if (progressBar != null)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Thumbnail width is the screen width divided by the column count, e.g. 1080 px in portrait
     * gives 360 px over 3 columns, and 1920 px in landscape gives 384 px over 5.
     */
    private void orientationBasedUI(int orientation)
    {
        if(getContext() == null)
        {
            // Returns before the grid is touched when the fragment has no context.
            return;
        }
        WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dMetrics = new DisplayMetrics();
        // If no WindowManager is returned, dMetrics keeps its zero defaults and the width becomes
        // 0.
        if(wm != null)
        {
            wm.getDefaultDisplay().getMetrics(dMetrics);
        }
        if(adapter != null)
        {
            int width = orientation == Configuration.ORIENTATION_PORTRAIT ? dMetrics.widthPixels / 3 : dMetrics.widthPixels / 5;
            adapter.setWidth(width);
        }
        // grid is created in initLayouts, so this needs initLayouts to have run first.
        grid.setSpanCount(orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 5);
    }

    private void displayImageActivity(int position)
    {
        BaseListActivity.activeUser = true;
        Intent intent = new Intent(getContext(), FullViewImageActivity.class);
        Bundle bundle = new Bundle();
        // Passes the whole list plus the tapped index so the pager can swipe to neighbouring
        // images.
        bundle.putParcelableArrayList("bean", images);
        bundle.putInt("pos", position);
        intent.putExtra("bean", bundle);
        startActivity(intent);
    }

    /**
     * Copies each image into app storage on an io thread, continuing past failures and recording
     * them in imagesError. Names already in the database are skipped; if getImagesName returns
     * null, every image is copied. Example: names a and b with [a] stored copies only b.
     */
    public void hideImages(ArrayList<MediaBean> imgList, boolean deleteOriginals)
    {
        Observable.create((ObservableEmitter<Boolean> emitter) ->
        {
            DBController dbController = DBController.getInstance(getContext());
            ArrayList<String> imagesName = dbController.getImagesName();
            ArrayList<MediaBean> stored = new ArrayList<>();
            boolean imagesError = false;
            if (imagesName != null)
            {
                for (MediaBean media : imgList)
                {
                    if (!existsName(media.name, imagesName))
                    {
                        boolean result = Storage.storeImage(getContext(), media.path, media.name);
                        if (!result)
                        {
                            imagesError = true;
                        }
                        else
                        {
                            stored.add(media);
                        }
                    }
                }
            }
            else
            {
                for (MediaBean media : imgList)
                {
                    boolean result = Storage.storeImage(getContext(), media.path, media.name);
                    if (!result)
                    {
                        imagesError = true;
                    }
                    else
                    {
                        stored.add(media);
                    }
                }
            }
            // Only the originals stored here are removed from MediaStore; one whose copy failed or
            // whose name was skipped is kept.
            if (deleteOriginals)
            {
                for (MediaBean bean : stored)
                {
                    if(getContext() != null)
                    {
                        // Matches the MediaStore row whose DATA column equals the bean's path.
                        getContext().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{new File(bean.path).getPath()});
                    }
                }
            }
            // Exactly one value is emitted, so onNext runs once before onComplete reads the
            // observer's copy.
            emitter.onNext(imagesError);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>()
        {
            private boolean imagesError = false;

            @Override
            public void onSubscribe(Disposable d)
            {
                showProgressBar();
            }

            @Override
            public void onNext(Boolean aBoolean)
            {
                imagesError = aBoolean;
            }

            @Override
            public void onError(Throwable e)
            {
                dismissProgressBar();
                if (getActivity() == null)
                {
                    return;
                }
                new AlertDialog.Builder(getActivity()).setPositiveButton("OK", (dialog, which) ->
                {

                }).setTitle(R.string.error_lbl).setMessage(R.string.generic_error).create().show();
            }

            @Override
            public void onComplete()
            {
                dismissProgressBar();
                // Reloads from the database so the newly stored images appear in the grid.
                getImages();
                if (imagesError)
                {
                    Toast.makeText(getActivity(), "Error. Some iamges were not hidden", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Linear, case-sensitive exact match; an empty namesList gives false.
     */
    private boolean existsName(String nameAdded, ArrayList<String> namesList)
    {
        for (String name : namesList)
        {
            if (name.equals(nameAdded))
            {
                return true;
            }
        }
        return false;
    }

    private void getImages()
    {
        // Filled on the io thread and read only in onComplete, after the emitter has finished with
        // it.
        ArrayList<MediaBean> loaded = new ArrayList<>();
        Observable.create((ObservableEmitter<Boolean> emitter) ->
        {
            DBController dBController = DBController.getInstance(getContext());
            Cursor cursor = dBController.getAllImages();
            // No rows emits false, so onComplete shows the error text and leaves the current list
            // unchanged.
            if (cursor.getCount() == 0)
            {
                cursor.close();
                emitter.onNext(false);
                emitter.onComplete();
                return;
            }
            // The shared list is refilled on the main thread once a non-empty result is known. The
            // do-while assumes getAllImages returns the cursor already on its first row.
            do
            {
                MediaBean media = new MediaBean();
                // Columns are found by name ("path", "name", "_id") for each row.
                String path = cursor.getString(cursor.getColumnIndex("path"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                media.path = path;
                media.name = name;
                media.id = id;
                loaded.add(media);
            }
            while (cursor.moveToNext());
            cursor.close();
            emitter.onNext(true);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>()
        {
            private boolean result = false;

            @Override
            public void onSubscribe(Disposable d)
            {
                showProgressBar();
            }

            @Override
            public void onNext(Boolean aBoolean)
            {
                result = aBoolean;
            }

            @Override
            public void onError(Throwable e)
            {
                dismissProgressBar();
                if (getActivity() == null)
                {
                    return;
                }
                new AlertDialog.Builder(getActivity()).setPositiveButton("OK", (dialog, which) ->
                {

                }).setTitle(R.string.error_lbl).setMessage(R.string.generic_error).create().show();
            }

            @Override
            public void onComplete()
            {
                dismissProgressBar();
                if (result)
                {
                    // images is null after onDestroy, but the adapter is still notified.
                    if (images != null)
                    {
                        images.clear();
                        images.addAll(loaded);
                    }
                    adapter.notifyDataSetChanged();
                    if (errorDisplay.getVisibility() == View.VISIBLE)
                    {
                        errorDisplay.setVisibility(View.GONE);
                    }
                }
                else
                {
                    errorDisplay.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Copies every selected image back out on an io thread and clears its flag. The hidden file,
     * its database row and its place in the list are left as they are.
     */
    private void unhideImages()
    {
        Observable.create((ObservableEmitter<Void> emitter) ->
        {
            if (images == null)
            {
                emitter.onComplete();
                return;
            }
            int size = images.size();
            for (int i = 0; i < size; i++)
            {
                if (images.get(i).isSelected)
                {
                    String imgPath = images.get(i).path;
                    String imgName = images.get(i).name;
                    // Flags are cleared here on the io thread; the main-thread
                    // notifyDataSetChanged in onComplete redraws them as unselected.
                    images.get(i).isSelected = false;
                    unhideImage(imgPath, imgName);
                }
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Void>()
        {
            @Override
            public void onSubscribe(Disposable d)
            {
                showProgressBar();
            }

            // Never called, since this source only completes.
            @Override
            public void onNext(Void aVoid)
            {

            }

            @Override
            public void onError(Throwable e)
            {
                dismissProgressBar();
                hideActionMode();
                if (getActivity() == null)
                {
                    return;
                }
                new AlertDialog.Builder(getActivity()).setPositiveButton("OK", (dialog, which) ->
                {

                }).setTitle(R.string.error_lbl).setMessage(R.string.generic_error).create().show();
            }

            @Override
            public void onComplete()
            {
                dismissProgressBar();
                adapter.notifyDataSetChanged();
                // countSelected is not lowered here, so finishing the mode runs
                // onDestroyActionMode, which sees it above 0 and calls deselectAll to reset it.
                hideActionMode();
                Toast.makeText(getContext(), "Done", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Deletes each selected image's file and its database row by id on an io thread, and keeps the
     * rest for the list.
     */
    private void deleteImages()
    {
        ArrayList<MediaBean> notSelected = new ArrayList<>();
        Observable.create((ObservableEmitter<Void> emitter) ->
        {
            if (images == null)
            {
                emitter.onComplete();
                return;
            }
            // Kept items are collected first and swapped in on the main thread, so indices stay
            // stable during iteration.
            DBController controller = DBController.getInstance(getContext());
            int size = images.size();
            for (int i = 0; i < size; i++)
            {
                if (images.get(i).isSelected)
                {
                    long id = images.get(i).id;
                    // The result of delete is not checked; the database row is removed either way.
                    new File(images.get(i).path).delete();
                    controller.deleteImage(id);
                }
                else
                {
                    notSelected.add(images.get(i));
                }
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Void>()
        {
            @Override
            public void onSubscribe(Disposable d)
            {
                showProgressBar();
            }

            @Override
            public void onNext(Void aVoid)
            {

            }

            @Override
            public void onError(Throwable e)
            {
                dismissProgressBar();
                hideActionMode();
                if (getActivity() == null)
                {
                    return;
                }
                new AlertDialog.Builder(getActivity()).setPositiveButton("OK", (dialog, which) ->
                {

                }).setTitle(R.string.error_lbl).setMessage(R.string.generic_error).create().show();
            }

            @Override
            public void onComplete()
            {
                dismissProgressBar();
                if (images != null)
                {
                    images.clear();
                    // The list now holds only unselected items; countSelected is reset when
                    // hideActionMode ends the mode and onDestroyActionMode calls deselectAll.
                    images.addAll(notSelected);
                }
                hideActionMode();
                adapter.notifyDataSetChanged();
            }
        });
    }

    // Copies the hidden image back into the public pictures folder and lets the media scanner index it
    private void unhideImage(String imgPath, String newName)
    {
        // Creates the public folder if needed; the mkdirs result is not checked, and an existing
        // folder is used as is.
        File outPutDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "_PP");
        outPutDir.mkdirs();
        File mediaFile;
        File inputFile = new File(imgPath);
        // Always given a ".jpg" name; an existing file with that name is overwritten, because
        // FileOutputStream truncates it.
        mediaFile = new File(outPutDir, newName + ".jpg");
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try
        {
            try
            {
                inputChannel = new FileInputStream(inputFile).getChannel();
                outputChannel = new FileOutputStream(mediaFile).getChannel();
                // Copies the whole file, from position 0 up to the input's size.
                outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
            }
            finally
            {
                if (inputChannel != null)
                {
                    inputChannel.close();
                }
                if (outputChannel != null)
                {
                    outputChannel.close();
                }
            }
        }
        catch (IOException ignored)
        {
            // The caller runs on an io thread, so the toast is shown on the main thread; the scan
            // below still runs even after a copy failure.
            AndroidSchedulers.mainThread().scheduleDirect(() -> Toast.makeText(getContext(), "Error", Toast.LENGTH_SHORT).show());
        }
        // Runs after a failed copy as well; no MIME types are passed and the completion callback
        // does nothing.
        MediaScannerConnection.scanFile(getContext(), new String[]{mediaFile.getAbsolutePath()}, null,
                (path, uri) ->
        {

        });
    }

    private void dismissProgressBar()
    {
        if (progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Drives the contextual bar started by a long press; its end state is what turns selection
     * mode off.
     */
    private final ActionMode.Callback callback = new ActionMode.Callback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.menu_contextual_action_bar_delete, menu);
            // Stores the mode here, so a later long press does not start a second one.
            actionMode = mode;
            countSelected = 0;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // The menu is never changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            switch (item.getItemId())
            {
                // This item runs deleteImages on the selected images.
                case R.id.menu_item_add_image:
                    selection = false;
                    deleteImages();
                    return true;

                case R.id.menu_item_unhide_image:
                    selection = false;
                    unhideImages();
                    return true;

                default:
                    // Unknown items are left for other handlers.
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Example: dismissing the bar with 2 items selected clears their flags and sets
            // countSelected to 0.
            if (countSelected > 0)
            {
                deselectAll();
            }
            selection = false;
            actionMode = null;
        }
    };

    private void hideActionMode()
    {
        if(actionMode != null)
        {
            actionMode.finish();
        }
    }

    private void toggleSelection(int pos)
    {
        // Flips the item's flag and moves countSelected by one to match; pos must be a valid index
        // in images.
        images.get(pos).isSelected = !images.get(pos).isSelected;
        if (images.get(pos).isSelected)
        {
            countSelected++;
        }
        else
        {
            countSelected--;
        }
        // The whole grid is redrawn so the item's selected state shows.
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears every flag, not only the ones counted, and then sets the count to 0.
     */
    private void deselectAll()
    {
        int size = images.size();
        for(int i = 0; i < size; i++)
        {
            images.get(i).isSelected = false;
        }
        countSelected = 0;
        adapter.notifyDataSetChanged();
    }
}
