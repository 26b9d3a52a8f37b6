/*
 * Supplies grid cells for a list-style adapter (not a RecyclerView), drawing each MediaBean as a
 * square thumbnail with a dimmed layer and a check mark when it is selected, plus a video badge
 * when mediaType is 2. Cell views are reused through a ViewHolder kept in the view's tag, so the
 * views are looked up only when a cell is first inflated. The inflater, size, item list, context
 * and media type all come from the inherited CustomGenericAdapter state.
 */
package mypass.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import mypass.controller.R;

public class CustomImageSelectAdapter extends CustomGenericAdapter<MediaBean>{

    public CustomImageSelectAdapter(Context context, ArrayList<MediaBean> items, int mediaType) {
        super(context, items, mediaType);
    }

    @Override
    public View getView(final int pos, View childView, ViewGroup parent) {
        final ViewHolder holder;
        // A null childView means there is no recycled cell, so a new one is inflated, its views
        // are looked up once and the holder is stored in the tag; a recycled cell gets its holder
        // back from the tag.
        if (childView == null) {
            childView = layoutInflater.inflate(R.layout.grid_view_item_image_select, null);
            holder = new ViewHolder();
            holder.imageView = childView.findViewById(R.id.image_view_image_select);
            holder.view = childView.findViewById(R.id.view_alpha);
            holder.selected = childView.findViewById(R.id.image_selected);
            // media type 2 shows the video overlay
            if (mediaType == 2) {
                holder.viewVideo = childView.findViewById(R.id.image_view_video);
                // The badge is a quarter of the cell, so with size 200 it is 50 by 50 pixels.
                holder.viewVideo.getLayoutParams().width = size / 4;
                holder.viewVideo.getLayoutParams().height = size / 4;
            }
            childView.setTag(holder);
        } else {
            holder = (ViewHolder) childView.getTag();
        }
        // Shows the badge again on every bind because a recycled cell may still have it hidden
        // from a selected item; the selection branch below may hide it again.
        if (mediaType == 2) {
            holder.viewVideo.setVisibility(View.VISIBLE);
        }

        // Sizes are set on every call, not only at inflation, so recycled cells follow the current
        // size; the check mark is half the cell, 100 pixels for size 200.
        holder.imageView.getLayoutParams().width = size;
        holder.imageView.getLayoutParams().height = size;
        holder.selected.getLayoutParams().width = size / 2;
        holder.selected.getLayoutParams().height = size / 2;
        holder.view.getLayoutParams().width = size;
        holder.view.getLayoutParams().height = size;

        // For an out-of-range position the cell is returned with its sizes set but without new
        // selection state or image.
        if (pos > -1 && pos < arrayList.size()) {
            // A selected item gets a half-transparent layer and the check mark, and its video
            // badge is hidden so the two do not overlap; an unselected item gets a fully
            // transparent layer.
            if (arrayList.get(pos).isSelected) {
                holder.view.setAlpha(0.5f);
                holder.selected.setVisibility(View.VISIBLE);
                if(mediaType == 2){
                    holder.viewVideo.setVisibility(View.GONE);
                }
            } else {
                holder.view.setAlpha(0f);
                holder.selected.setVisibility(View.GONE);
                if(mediaType == 2){
                    holder.viewVideo.setVisibility(View.VISIBLE);
                }
            }
            // Glide shows the placeholder while the image at the bean's path loads into the cell.
            Glide.with(context).load(arrayList.get(pos).path)
                    .placeholder(R.drawable.image_placeholder)
                    .into(holder.imageView);
        }

        return childView;
    }

    private static class ViewHolder {
        ImageView imageView;
        public View selected;
        View view;
        View viewVideo;
    }
}
