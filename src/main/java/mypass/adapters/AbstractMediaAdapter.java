/*
 * Base for RecyclerView adapters that show a grid of MediaBean items, holding the item list, a
 * media type flag, a cell width and optional click and long-press listeners. Subclasses create and
 * bind the holders, then call back through the package-level getters for the width and listeners.
 * MediaHolder makes each holder its own click and long-click handler, so a subclass holder only
 * has to forward these events to the adapter's listeners.
 */
package mypass.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class AbstractMediaAdapter extends RecyclerView.Adapter<AbstractMediaAdapter.MediaHolder> {
    /**
     * Fixed at construction; subclasses compare it with 2 to decide whether the video overlay is
     * shown.
     */
    final int mediaType;
    protected Context context;
    public ArrayList<MediaBean> items;
    /**
     * Cell size in pixels, read by subclass holders when they are created; it is 0 until setWidth
     * is called.
     */
    private int width;
    private OnItemClickListener itemClickListener;
    private OnLongPressListener onLongPressListener;

    AbstractMediaAdapter(Context context, ArrayList<MediaBean> items, int mediaType) {
        this.context = context;
        this.items = items;
        this.mediaType = mediaType;
    }

    @Override
    public abstract MediaHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType);

    @Override
    public abstract void onBindViewHolder(@NonNull AbstractMediaAdapter.MediaHolder holder, int position);

    @Override
    public int getItemCount() {
        return items.size();
    }

    public MediaBean getItemAt(int pos) {
        return items.get(pos);
    }

    public void setOnLongPressListener(OnLongPressListener onLongPressListener) {
        this.onLongPressListener = onLongPressListener;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    OnLongPressListener getOnLongPressListener() {
        return onLongPressListener;
    }

    /**
     * Drops the context and list references; getItemCount and getItemAt read items, so the adapter
     * must not be bound or queried after this call.
     */
    public void releaseResources() {
        context = null;
        items = null;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int pos);
    }

    public interface OnLongPressListener {
        void onLongPress(View view, int pos);
    }

    abstract static class MediaHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        MediaHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public abstract void onClick(View view);

        @Override
        public abstract boolean onLongClick(View view);
    }
}
