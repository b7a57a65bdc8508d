/*
 * RecyclerView adapter that shows help entries by title and reports a tapped entry to a
 * HelpItemListener. Each bound row stores its HelpItem as the name view's tag, and the click
 * handler reads that tag back, so the item reported is the one the row was last bound to.
 */
package com.welbelix.sync.ui.help;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbelix.icloud.sync.R;
import com.welbelix.sync.model.HelpItem;

import java.util.List;

public class HelpAdapter extends RecyclerView.Adapter {

    private List<HelpItem> items;
    /**
     * Captured by each view holder when it is created, so setListener must be called before rows
     * are created; rows made earlier get no click handler.
     */
    HelpItemListener listener;

    public HelpAdapter(List<HelpItem> items) {
        this.items = items;
    }

    public HelpViewHolder createHelpViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_help_item, parent, false);
        return new HelpViewHolder(view, listener);
    }

    public void setListener(HelpItemListener listener) {
        this.listener = listener;
    }

    public void bindHelpItem(HelpViewHolder holder, int position) {
        HelpItem helpItem = items.get(position);
        holder.nameView.setText(helpItem.getTitle());
        // This tag is what the click handler returns, which keeps clicks pointing at the right
        // item after a holder is recycled for another position.
        holder.nameView.setTag(helpItem);
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHelpItem((HelpViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHelpViewHolder(parent, viewType);
    }

    public interface HelpItemListener {
        void onItemClick(HelpItem item);
    }

    static class HelpViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView nameView;

        public HelpViewHolder(View itemView, final HelpItemListener listener) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.ivIcon);
            nameView = (TextView)itemView.findViewById(R.id.tvName);
            // Without a listener the row gets no click handler at all.
            if (listener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick((HelpItem) nameView.getTag());
                    }
                });
            }
        }
    }
}
