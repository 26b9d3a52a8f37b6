/*
 * Lists the images kept in the app's database in a grid and lets the user hide gallery images into
 * app storage, or unhide or delete selected ones. Every load and edit is handed to one shared Task
 * as four runnables, pre, job, done and error, and done and error post their UI work to the main
 * thread. The images list is the same object the ImageAdapter draws, so results built by a job are
 * copied into it with clear and addAll inside done instead of assigning a new list. A tap opens
 * FullViewImageActivity, and a long press starts an action mode whose items delete or unhide the
 * selection.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

/**
 * Show all hidden images stored in the app database. Hide images from the device gallery
 * and unhide or delete the selected ones.
 */
public class ImagesFragment extends AbstractFragment {

    /**
     * Shared with the adapter from initLayouts onward. onDestroy sets it to null, which is why the
     * jobs and done runnables check it first.
     */
    private ArrayList<MediaBean> images = new ArrayList<>();
    private ActionMode actionMode;
    private ProgressBar progressBar;
    private ImageAdapter adapter;
    private GridLayoutManager grid;
    private TextView errorDisplay;
    /**
     * True while taps toggle selection instead of opening the viewer.
     */
    private boolean selection = false;
    /**
     * Number of items with isSelected set; reset to 0 when an action mode is created and by
     * deselectAll.
     */
    private int countSelected;
    private View view;
    /**
     * One task for all loads and edits of this fragment; closed in onDestroy.
     */
    private final Task task = new Task(true);

    public static ImagesFragment createInstance(){
        return new ImagesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance, its list and its task outlive configuration changes;
        // onConfigurationChanged then only recomputes the grid.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.images_fragment, container, false);
        initLayouts();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loaded here, after the view and adapter exist, because the done runnable updates the
        // adapter and the error text through getActivity.
        getAccounts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When the fragment goes, the adapter's resources are released and the task is closed; the
        // list is nulled, which the jobs guard against.
        images = null;
        if(adapter != null) adapter.releaseResources();
        task.close();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientationBasedUI(newConfig.orientation);
    }

    private void initLayouts(){

        //init error display textView
        errorDisplay = view.findViewById(R.id.text_view_error);
        errorDisplay.setVisibility(View.INVISIBLE);
        progressBar = view.findViewById(R.id.progress_bar);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // Starts at 3 columns; orientationBasedUI below sets the real count for the current
        // orientation.
        grid = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(grid);

        adapter = new ImageAdapter(getContext(), images, 1);
        recyclerView.setAdapter(adapter);

        orientationBasedUI(getResources().getConfiguration().orientation);
        //implements item click listener interface
        adapter.setOnItemClickListener((view, position) -> {
            // Outside selection mode a tap opens the full view. Inside it the tap toggles the
            // item, and when the count drops to 0 the mode is ended.
            if(!selection) {
                displayImageActivity(position);
            }else{
                //it is already on ActionBar mode
                toggleSelection(position);
                if(actionMode!=null) {
                    actionMode.setTitle(countSelected + " " + getString(R.string.selected));
                    if (countSelected == 0) {
                        selection = false;
                        actionMode.finish();
                    }
                }
            }
        });

        //implements item long click listener interface
        adapter.setOnLongPressListener((view, position) -> {
            selection = true;
            if(actionMode ==null && getActivity()!=null){
                // The mode is started before the toggle, so the reset of countSelected in
                // onCreateActionMode comes first and this item is counted from zero. A long press
                // on an item that is already selected unselects it, and reaching 0 ends the mode.
                actionMode = getActivity().startActionMode(callback);
            }
            toggleSelection(position);

            if(actionMode !=null) {
                actionMode.setTitle(countSelected + " " + getString(R.string.selected));
                if (countSelected == 0) {
                    selection = false;
                    actionMode.finish();
                }
            }
        });
    }

    private void showProgressBar(){
        if(progressBar!=null) progressBar.setVisibility(View.VISIBLE);
    }

    private void orientationBasedUI(int orientation) {
        // Without an attached context there are no metrics to read, so nothing changes.
        if(getContext() == null) return;
        final WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        if(wm!=null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }

        //column count and item width depend on the orientation
        if (adapter != null) {
            // Each cell gets a third of the screen width in portrait and a fifth otherwise,
            // matching the span count. A 1080-pixel portrait width gives 360-pixel cells in 3
            // columns, and a 1920-pixel landscape width gives 384-pixel cells in 5 columns.
            int width = metrics.widthPixels;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = width / 3;
            } else {
                width = width / 5;
            }
            adapter.setWidth(width);
        }
        grid.setSpanCount(orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 5);
    }



    private void displayImageActivity(int position){
        BaseListActivity.activeUser = true;
        Intent intent = new Intent(getContext(), FullViewImageActivity.class);
        // The viewer gets the whole list under "bean" plus the tapped index under "pos", the keys
        // FullViewImageActivity reads back from the same Bundle.
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("bean", images);
        bundle.putInt("pos",position);
        intent.putExtra("bean", bundle);
        startActivity(intent);
    }

    /**
     * Hide the given images from the device gallery, i.e., store them in the app storage
     * unless an image with the same name is already stored. If remove is set, the original
     * entries of the images stored are also deleted from the media store. The list is refreshed
     * afterwards.
     */
    public void hideImages(final ArrayList<MediaBean> beans, boolean remove){

        // Starts true and is cleared by any failed store; done still refreshes the list in that
        // case and adds an error toast.
        final boolean [] ret = {true};
        final Runnable pre = () -> showProgressBar();
        // Refreshing through getAccounts runs a further task that rereads the database, so the
        // newly stored images appear.
        final Runnable done = () -> getActivity().runOnUiThread(() -> {
            dismissProgressBar();
            getAccounts();
            if (!ret[0]) {
                Toast.makeText(getActivity(), R.string.generic_error, Toast.LENGTH_LONG).show();
            }
        });

        final Runnable error = () -> getActivity().runOnUiThread(() -> {
                dismissProgressBar();
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setPositiveButton("OK", (dialog, which) -> {}).setTitle(R.string.error_lbl)
                        .setMessage(R.string.generic_error).create().show();
        });


        final Runnable job = () -> {
            /* Store each image in the app storage, skipping names that are already saved.
             * Any failed store is reported as an error when done. */
            ArrayList<MediaBean> stored = new ArrayList<>();
            ArrayList<String> namesRet = DBController.getInstance(getContext()).getImagesName();
            // When the database returns no name list, every bean is stored without a duplicate
            // check.
            if(namesRet != null) {
                for (MediaBean bean : beans) {
                    // Example: with beans A, B and C and B already saved, B is skipped and A is
                    // stored. If storing C fails, ret becomes false and stored holds only A.
                    if (!existsName(bean.name ,namesRet)){
                        if (!Storage.storeImage(getContext(), bean.path, bean.name)) {
                            ret[0] = false;
                        } else {
                            stored.add(bean);
                        }
                    }
                }
            }else{
                for (MediaBean bean : beans) {
                        if (!Storage.storeImage(getContext(), bean.path, bean.name)) {
                            ret[0] = false;
                        } else {
                            stored.add(bean);
                        }
                }
            }

            // Media store rows are deleted only for the images stored here, not for one whose
            // store failed or was skipped as a duplicate.
            if (remove) {
                for (MediaBean bean : stored) {
                    // Each row is found by the bean's media id appended to the external images
                    // URI, and the context check skips the delete once the fragment is detached.
                    if (getContext() != null) {
                        //still needed to remove original file from media store database
                        getContext().getContentResolver().delete(
                                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, bean.id), null, null);
                    }
                }
            }
        };
        task.execute(pre,job,done,error);
    }

    //Inner method that check if the file exists already
    private boolean existsName(String name, ArrayList<String> names){
        // Compares exactly, case-sensitive, against every stored name; an empty list gives false.
        for(String file:names){
            if(file.equals(name)) return true;
        }
        return false;
    }

    //Unhide the selected images at this fragment
    private void unhideImages() {

        final Runnable pre = () -> showProgressBar();
        final Runnable done = () -> getActivity().runOnUiThread(() -> {
           dismissProgressBar();
           adapter.notifyDataSetChanged();
           hideActionMode();
           Toast.makeText(getContext(), "Done", Toast.LENGTH_LONG).show();
        });

        final Runnable error = () -> getActivity().runOnUiThread(() -> {
                dismissProgressBar();
                hideActionMode();
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setPositiveButton("OK", (dialog, which) -> {}).setTitle(R.string.error_lbl)
                        .setMessage(R.string.generic_error).create().show();
        });

        final Runnable job = () -> {
            // The list can be null after onDestroy, in which case nothing is unhidden.
            if (images == null) return;
            int len = images.size();
            for (int i = 0; i < len; i++) {
                // Each selected image is copied out in turn on the worker, and its flag is cleared
                // here. countSelected is left unchanged; when done finishes the mode,
                // onDestroyActionMode runs deselectAll.
                if (images.get(i).isSelected) {
                    String path = images.get(i).path;
                    String name = images.get(i).name;
                    //unselect the item
                    images.get(i).isSelected = false;
                    unhideImage(path, name);
                }
            }
        };
        task.execute(pre,job,done,error);
    }

    //Delete selected images from database
    private void deleteImages() {

        final Runnable pre = () -> showProgressBar();
        // The job fills this with the unselected beans and done copies them into images; for
        // example, five images with two selected leave three in the list.
        final ArrayList<MediaBean> imagesTemp = new ArrayList<>();
        final Runnable done = () -> getActivity().runOnUiThread(() -> {
           dismissProgressBar();
           //refresh items on adapter, on the thread that reads them
           if (images != null) {
               images.clear();
               images.addAll(imagesTemp);
           }
           hideActionMode();
           adapter.notifyDataSetChanged();
        });

        final Runnable error = () -> getActivity().runOnUiThread(() -> {
                dismissProgressBar();
                hideActionMode();
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setPositiveButton("OK", (dialog, which) -> {}).setTitle(R.string.error_lbl)
                        .setMessage(R.string.generic_error).create().show();
        });

        final Runnable job = () -> {
            if (images == null) return;
            //build a new list according selection
            DBController dbController = DBController.getInstance(getContext());
            int len = images.size();
            for (int i = 0; i < len; i++) {
                if (images.get(i).isSelected) {
                    long id = images.get(i).id;
                    //delete from storage and internal db
                    new File(images.get(i).path).delete();
                    dbController.deleteImage(id);
                } else {
                    //add item to new list
                    imagesTemp.add(images.get(i));
                }
            }
        };

        task.execute(pre,job,done,error);
    }

    // Copy an image to the public "Pictures_PP" folder and make it visible to the gallery.
    private void unhideImage(String path, final String name){

            // The target is the public pictures directory name with "_PP" appended; mkdirs has no
            // effect when that folder already exists.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "_PP");
            dir.mkdirs();

            File sd = new File(path);
            // The copy is named after the stored name with a .jpg suffix, and an existing file of
            // that name is overwritten.
            File dst = new File(dir, name+".jpg");

            FileChannel src = null;
            FileChannel dest = null;
            // The try block covers only the copy. The media scan after it is requested either way,
            // and its callback does nothing.
            try {
                try {
                    src = new FileInputStream(sd).getChannel();
                    dest = new FileOutputStream(dst).getChannel();
                    // Copies the whole source, src.size() bytes, starting at position 0 of the
                    // destination; the finally block closes both channels whether or not the copy
                    // throws.
                    dest.transferFrom(src, 0, src.size());
                }finally{
                    if(src!=null) src.close();
                    if(dest!=null) dest.close();
                }
            } catch (IOException e) {
                // Called from the task worker, so this toast is shown on the main thread.
                getActivity().runOnUiThread(() -> Toast.makeText(getContext(), "Error", Toast.LENGTH_SHORT).show());
            }

            //manually scan the new file
            MediaScannerConnection.scanFile(getContext(),
                        new String[]{dst.getAbsolutePath()},null,(scannedPath, uri) -> {

            });
    }


    private void dismissProgressBar(){
        if(progressBar!=null) progressBar.setVisibility(View.GONE);
    }

    private void hideActionMode(){
        if(actionMode !=null) actionMode.finish();
    }

    private void toggleSelection(int position) {
        // Flips the flag and keeps countSelected in step: selecting two items and then unselecting
        // one leaves 1.
        images.get(position).isSelected = !images.get(position).isSelected;
        if(images.get(position).isSelected) {
            countSelected++;
        }else{
            countSelected--;
        }
        adapter.notifyDataSetChanged();
    }

    private void deselectAll(){
        for(int i=0; i<images.size(); i++){
            images.get(i).isSelected = false;
        }
        countSelected = 0;
        adapter.notifyDataSetChanged();
    }

    /**
     * Callback to receive a action bar callbacks call. Is used to replace standard app bar.
     */
    private final ActionMode.Callback callback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Creating the mode inflates the delete and unhide menu, records the mode and zeroes
            // the count.
            mode.getMenuInflater().inflate(R.menu.menu_contextual_action_bar_delete, menu);
            actionMode = mode;
            countSelected = 0;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch(item.getItemId()) {
                // This item id deletes the selected images.
                case R.id.menu_item_add_image:
                    selection = false;
                    deleteImages();
                    return true;
                case R.id.menu_item_unhide_image:
                    selection = false;
                    unhideImages();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // However the mode ends, leftover checked items are cleared once the action bar goes
            // away.
            if (countSelected > 0) {
                deselectAll();
            }
            selection = false;
            actionMode = null;
        }
    };

    @Override
    public void filterAccountsBy(CharSequence filterText) {}

    /**
     * Fetch all hidden images from the database.
     */
    @Override
    public void getAccounts() {
        // Set only when the cursor has at least one row. With zero rows, done shows the error text
        // and leaves the list as it was.
        final boolean [] ret = {false};
        final ArrayList<MediaBean> loaded = new ArrayList<>();

        final Runnable pre = () -> showProgressBar();
        final Runnable done = () -> getActivity().runOnUiThread(() -> {
            dismissProgressBar();
            if(ret[0]){
                // The rows read by the worker replace the list here, on the main thread.
                if (images != null) {
                    images.clear();
                    images.addAll(loaded);
                }
                adapter.notifyDataSetChanged();
                if(errorDisplay.getVisibility()==View.VISIBLE){
                    errorDisplay.setVisibility(View.GONE);
                }
            }else{
                errorDisplay.setVisibility(View.VISIBLE);
            }
        });

        final Runnable error = () -> getActivity().runOnUiThread(() -> {
                dismissProgressBar();
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setPositiveButton("OK", (dialog, which) -> {}).setTitle(R.string.error_lbl)
                    .setMessage(R.string.generic_error).create().show();
        });



       final Runnable job = () -> {
           // The try-with-resources block closes the cursor. Rows are read by their path, name and
           // _id columns into new beans, which stay in loaded until done copies them.
           try (Cursor cursor = DBController.getInstance(getContext()).getAllImages()) {
               if (cursor.getCount() != 0) {
                   do {
                       MediaBean bean = new MediaBean();
                       bean.path = cursor.getString(cursor.getColumnIndex("path"));
                       bean.name = cursor.getString(cursor.getColumnIndex("name"));
                       bean.id = cursor.getLong(cursor.getColumnIndex("_id"));
                       loaded.add(bean);
                   } while (cursor.moveToNext());
                   ret[0] = true;
               }
           }
       };

       task.execute(pre,job,done,error);
    }
}
