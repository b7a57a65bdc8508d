/*
 * Stand-in for the parallax recycler view library, which no registry serves: written for this
 * app from its callers, with only the members that they call. A vertical list whose scroll
 * offset counts the header's real height while the header is on screen.
 */
package com.poliveira.parallaxrecyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HeaderLayoutManagerFixed extends LinearLayoutManager {
    private View header;

    public HeaderLayoutManagerFixed(Context context) {
        super(context);
    }

    public void setHeaderIncrementFixer(View header) {
        this.header = header;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        if (header != null && header.getParent() != null) {
            return -header.getTop();
        }
        return super.computeVerticalScrollOffset(state);
    }
}
