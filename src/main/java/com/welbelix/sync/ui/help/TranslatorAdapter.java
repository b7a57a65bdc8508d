/*
 * Adapter for the about screen's supporter list, built on ParallaxRecyclerAdapter. Its Impl hooks
 * supply the row count, create rows from about_translator_item and fill each row with a
 * supporter's image, name and info. The same list is handed to the superclass and kept in the
 * items field, which the hooks read.
 */
package com.welbelix.sync.ui.help;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbelix.icloud.sync.R;
import com.welbelix.sync.model.Supporter;
import com.poliveira.parallaxrecyclerview.ParallaxRecyclerAdapter;

import java.util.List;

public class TranslatorAdapter extends ParallaxRecyclerAdapter<Supporter> {

    private List<Supporter> items;

    public TranslatorAdapter(List<Supporter> items) {
        super(items);
        this.items = items;
    }

    @Override
    public int getItemCountImpl(ParallaxRecyclerAdapter<Supporter> h) {
        // Counts the list held in this class; the positions passed to onBindViewHolderImpl index
        // into the same list.
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup parent, ParallaxRecyclerAdapter<Supporter> h, int type) {
        // Inflated with no parent, so the layout's root params are not resolved against the list.
        View v = View.inflate(parent.getContext(), R.layout.about_translator_item, null);

        return new TranslatorViewHolder(v);
    }

    @Override
    public void onBindViewHolderImpl(RecyclerView.ViewHolder holder, ParallaxRecyclerAdapter<Supporter> h, int pos) {
        Supporter supporter = items.get(pos);

        TranslatorViewHolder translatorHolder = (TranslatorViewHolder) holder;

        // Set visible on every bind, so a recycled row always shows its fields.
        translatorHolder.fieldsPartView.setVisibility(View.VISIBLE);

        // getImageId must return a drawable resource id, since setImageResource loads it directly.
        translatorHolder.iconView.setImageResource(supporter.getImageId());
        translatorHolder.nameView.setText(supporter.getName());
        translatorHolder.infoView.setText(supporter.getInfo());
    }

    private static class TranslatorViewHolder extends RecyclerView.ViewHolder {
        public View fieldsPartView;
        public ImageView iconView;
        public TextView nameView;
        public TextView infoView;

        public TranslatorViewHolder(View itemView) {
            super(itemView);
            fieldsPartView = itemView.findViewById(R.id.fieldsPart);
            iconView = (ImageView)itemView.findViewById(R.id.ivIcon);
            nameView = (TextView)itemView.findViewById(R.id.tvName);
            infoView = (TextView)itemView.findViewById(R.id.tvInfo);
        }
    }
}
