/*
 * Builds the about screen: a RecyclerView listing the supporters from Supporter.loadSupporters,
 * topped by a parallax header that shows an HTML-formatted message. The same inflated header view
 * goes to both the layout manager and the adapter, so the two must receive that one instance.
 */
package com.welbelix.sync.ui.about;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbelix.icloud.sync.R;
import com.welbelix.sync.model.Supporter;
import com.welbelix.sync.ui.base.BaseFragment;
import android.support.v7.widget.DividerItemDecoration;
import com.welbelix.sync.ui.help.TranslatorAdapter;
import com.poliveira.parallaxrecyclerview.HeaderLayoutManagerFixed;

public class AboutFragment extends BaseFragment {

    /**
     * Factory with no arguments; the fragment reads nothing from a Bundle.
     */
    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    private RecyclerView recyclerView;
    private TranslatorAdapter translatorAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_about, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        HeaderLayoutManagerFixed layoutManager = new HeaderLayoutManagerFixed(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Inflated with the RecyclerView as parent but not attached, so its layout params suit the
        // list while the adapter decides where the view is placed.
        View header = inflater.inflate(R.layout.about_header, recyclerView, false);
        TextView tv = (TextView) header.findViewById(R.id.tvMsg);
        tv.setText(Html.fromHtml(getString(R.string.scr_about_header)));

        // setHeaderIncrementFixer receives the same header view that is passed to
        // setParallaxHeader further down.
        layoutManager.setHeaderIncrementFixer(header);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        translatorAdapter = new TranslatorAdapter(Supporter.loadSupporters(getContext()));
        translatorAdapter.setShouldClipView(false);
        translatorAdapter.setParallaxHeader(header, recyclerView);
        // The adapter is attached only after its list, clipping flag and header are all set.
        recyclerView.setAdapter(translatorAdapter);
        return view;
    }
}
