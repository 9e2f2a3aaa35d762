/*
 * Backs a horizontal strip of video thumbnails with one Bitmap slot per position, where a null
 * slot means that thumbnail has not arrived yet. setFrameCount must run first to create the empty
 * slots. onFrameLoaded then fills each slot as a thumbnail is delivered and refreshes only that
 * row, and bindFrame draws whatever the slot holds. Every cell is inflated at the fixed width
 * given to the constructor and at the full height of the strip.
 */
package com.pelbevia.gifer.video.encode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ljasfhhjs.hhdfgxf.R;
import com.pelbevia.gifer.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.FrameViewHolder> {
    /**
     * Slots indexed by adapter position; the nulls are placeholders added by setFrameCount.
     */
    private List<Bitmap> frames = new ArrayList<>(10);
    /**
     * Pixel width forced onto every inflated cell.
     */
    private int itemWidth;

    public FrameAdapter(int width) {
        this.itemWidth = width;
    }

    @Override
    public int getItemCount() {
        return frames.size();
    }

    @Override
    public FrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFrameHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FrameViewHolder holder, int pos) {
        bindFrame(holder, pos);
    }

    public void bindFrame(FrameViewHolder holder, int pos) {
        Bitmap frame = frames.get(pos);
        // A slot not loaded yet clears the image a recycled holder may still show.
        if (frame != null) {
            holder.frameImage.setImageDrawable(new BitmapDrawable(frame));
        } else {
            holder.frameImage.setImageDrawable(null);
        }
    }

    /**
     * Only an empty slot is filled, so a second thumbnail for the same position is dropped and the
     * first one wins. An index outside the slots made by setFrameCount makes ArrayList.get throw
     * IndexOutOfBoundsException.
     */
    public void onFrameLoaded(ThumbnailLoader.Thumbnail frame) {
        int index = frame.position;
        Bitmap bitmap = frame.bitmap;
        if (frames.get(index) == null) {
            Logger.info("RxThumbnailLoader", " pos = " + index + " bitmap = " + bitmap);
            frames.set(index, bitmap);
            notifyItemChanged(index);
        }
    }

    public FrameViewHolder createFrameHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_layout_frame, parent, false);
        // Replaces the layout's own width, so each cell is exactly itemWidth pixels wide.
        item.setLayoutParams(new FrameLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        return new FrameViewHolder(item);
    }

    public void setFrameCount(int count) {
        // Earlier bitmaps are dropped. The count decides how many positions exist, and each one
        // starts empty until onFrameLoaded fills it.
        frames.clear();
        for (int i = 0; i < count; i++) {
            frames.add(null);
        }
        notifyDataSetChanged();
    }

    class FrameViewHolder extends RecyclerView.ViewHolder {
        ImageView frameImage;

        public FrameViewHolder(View itemView) {
            super(itemView);
            frameImage = (ImageView) itemView.findViewById(R.id.frame);
        }
    }
}
