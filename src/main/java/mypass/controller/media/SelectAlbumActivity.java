package mypass.controller.media;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import mypass.adapters.CustomImageSelectAdapter;
import mypass.adapters.MediaBean;
import mypass.controller.R;

/**
 * Picker for the media pages: shows the device's images (extra "type" 1) or videos (type 2) in a
 * grid, a tap toggles an item, and the confirm button returns the selected items in the extra
 * "images" together with the "delete" choice (also remove the originals). Back cancels.
 */
public class SelectAlbumActivity extends AppCompatActivity {

    private final ArrayList<MediaBean> items = new ArrayList<>();
    private CustomImageSelectAdapter adapter;
    private CheckBox deleteOriginals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_album);
        int type = getIntent().getIntExtra("type", 1);
        loadMedia(type);

        GridView gridView = findViewById(R.id.grid_view_image_select);
        adapter = new CustomImageSelectAdapter(this, items, type);
        // three columns, as set on the grid in the layout
        adapter.setLayoutParams(getResources().getDisplayMetrics().widthPixels / 3);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            items.get(position).isSelected = !items.get(position).isSelected;
            adapter.notifyDataSetChanged();
        });

        deleteOriginals = findViewById(R.id.check_box_delete_originals);
        findViewById(R.id.button_confirm_selection).setOnClickListener(v -> returnSelection());
    }

    // Reads id, file name and file path of every image or video in the MediaStore.
    private void loadMedia(int type) {
        Uri collection = type == 2 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA};
        try (Cursor cursor = getContentResolver().query(collection, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                MediaBean bean = new MediaBean();
                bean.id = cursor.getLong(0);
                bean.name = cursor.getString(1);
                bean.path = cursor.getString(2);
                items.add(bean);
            }
        }
    }

    private void returnSelection() {
        ArrayList<MediaBean> selected = new ArrayList<>();
        for (MediaBean bean : items) {
            if (bean.isSelected) selected.add(bean);
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra("images", selected);
        data.putExtra("delete", deleteOriginals.isChecked());
        setResult(RESULT_OK, data);
        finish();
    }
}
