/*
 * Stand-in for the parallax recycler view library, which no registry serves: written for this
 * app from its callers, with only the members that they call. Position 0 is the header, which
 * scrolls at half the list's speed; the items follow it.
 */
package com.poliveira.parallaxrecyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class ParallaxRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_HEADER = 2;
    private static final int VIEW_TYPE_ITEM = 1;

    private final List<T> data;
    private View header;
    private boolean shouldClipView = true;

    public ParallaxRecyclerAdapter(List<T> data) {
        this.data = data;
    }

    public abstract void onBindViewHolderImpl(RecyclerView.ViewHolder holder, ParallaxRecyclerAdapter<T> adapter, int pos);

    public abstract RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup parent, ParallaxRecyclerAdapter<T> adapter, int type);

    public abstract int getItemCountImpl(ParallaxRecyclerAdapter<T> adapter);

    public List<T> getData() {
        return data;
    }

    /**
     * With clipping on, the part of the header that its slower scroll moves below its own slot is
     * not drawn over the first items.
     */
    public void setShouldClipView(boolean shouldClipView) {
        this.shouldClipView = shouldClipView;
    }

    public void setParallaxHeader(View header, RecyclerView view) {
        this.header = header;
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                translateHeader();
            }
        });
    }

    private void translateHeader() {
        if (header == null || header.getParent() == null) {
            return;
        }
        float offset = -header.getTop() / 2f;
        header.setTranslationY(offset);
        if (shouldClipView) {
            header.setClipBounds(new Rect(0, 0, header.getWidth(), (int) (header.getHeight() - offset)));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return header != null && position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return new RecyclerView.ViewHolder(header) {
            };
        }
        return onCreateViewHolderImpl(parent, this, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            onBindViewHolderImpl(holder, this, header != null ? position - 1 : position);
        }
    }

    @Override
    public int getItemCount() {
        return getItemCountImpl(this) + (header != null ? 1 : 0);
    }
}
