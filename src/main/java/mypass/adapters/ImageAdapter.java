/*
 * Binds MediaBean items into a RecyclerView grid of square thumbnails, reusing the same cell
 * layout as the list-style image selector. onCreateViewHolder builds an ImageHolder that looks up
 * its views once, sizes them from the adapter's width and routes taps on the image to the
 * adapter's listeners. onBindViewHolder then sets only the selection state and loads the image
 * with Glide, so the sizes fixed at creation stay in place while the holder is rebound.
 */
package mypass.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import mypass.controller.R;

public class ImageAdapter extends AbstractMediaAdapter {

    public ImageAdapter(Context context, ArrayList<MediaBean> items, int mediaType) {
        super(context, items, mediaType);
    }

    @NonNull
    @Override
    public MediaHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_view_item_image_select, null);
        // The holder keeps a reference to this adapter so it can read the width and the current
        // listeners.
        return new ImageHolder(view, this, mediaType);
    }

    @Override
    public void onBindViewHolder(@NonNull MediaHolder holder, int position) {
        // Positions at or past the end of the list leave the holder as it was bound before.
        if (position < items.size()) {
            // Selected items get a half-transparent layer and a visible check mark, and the video
            // badge is hidden when mediaType is 2; unselected items get a clear layer, no check
            // mark and the badge shown again.
            if (items.get(position).isSelected) {
                ((ImageHolder) holder).view.setAlpha(0.5f);
                ((ImageHolder) holder).selected.setVisibility(View.VISIBLE);

                if(mediaType == 2){
                    ((ImageHolder) holder).video.setVisibility(View.GONE);
                }
            } else {
                ((ImageHolder) holder).view.setAlpha(0f);
                ((ImageHolder) holder).selected.setVisibility(View.GONE);
                if(mediaType == 2){
                    ((ImageHolder) holder).video.setVisibility(View.VISIBLE);
                }
            }

            // Loads the image at the bean's path into the thumbnail, showing the placeholder until
            // it arrives.
            Glide.with(context).load(items.get(position).path)
                    .placeholder(R.drawable.image_placeholder)
                    .into(((ImageHolder) holder).imageView);
        }
    }

    /**
     * Holds the cell's views, sized once in the constructor, and forwards clicks to the owning
     * adapter.
     */
    private static class ImageHolder extends MediaHolder {
        final ImageView imageView;
        protected final View selected;
        protected final View view;
        protected final View video;
        private final ImageAdapter adapter;

        ImageHolder(View view, ImageAdapter adapter, int mediaType) {
            super(view);
            this.adapter = adapter;
            imageView = view.findViewById(R.id.image_view_image_select);
            selected = view.findViewById(R.id.image_selected);
            this.view = view.findViewById(R.id.view_alpha);
            video = view.findViewById(R.id.image_view_video);

            // Only the image view takes clicks, so taps elsewhere in the cell reach no listener.
            imageView.setOnClickListener(this);
            imageView.setOnLongClickListener(this);

            // The width is read once when the holder is created, so setWidth has to be called
            // before the grid creates holders; later calls do not resize existing holders.
            int width = adapter.getWidth();

            imageView.getLayoutParams().width = width;
            imageView.getLayoutParams().height = width;
            // The check mark is half the cell and the video badge a quarter, so a width of 300
            // gives 150 and 75 pixels.
            selected.getLayoutParams().width = width / 2;
            selected.getLayoutParams().height = width / 2;
            this.view.getLayoutParams().width = width;
            this.view.getLayoutParams().height = width;

            // media type 2 shows the video overlay
            if (mediaType == 2) {
                video.setVisibility(View.VISIBLE);
                video.getLayoutParams().width = width / 4;
                video.getLayoutParams().height = width / 4;
            }
        }

        @Override
        public void onClick(View view) {
            if (adapter.getItemClickListener() != null)
                adapter.getItemClickListener().onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            if (adapter.getOnLongPressListener() != null)
                adapter.getOnLongPressListener().onLongPress(view, getAdapterPosition());
            // Returning true marks the long press as consumed, so it is not also handled as a
            // normal click.
            return true;
        }
    }
}
