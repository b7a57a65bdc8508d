/*
 * Shows help items in a RecyclerView and acts on a tapped item: an item with a path opens that
 * path in HelpWebViewActivity, and one without a path starts an email whose subject is built from
 * a string template and the app name.
 */
package com.welbelix.sync.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welbelix.common.util.AppUtils;
import com.welbelix.icloud.sync.R;
import com.welbelix.sync.model.HelpItem;
import com.welbelix.sync.ui.base.BaseFragment;
import com.welbelix.sync.ui.help.HelpAdapter;
import android.support.v7.widget.DividerItemDecoration;
import com.poliveira.parallaxrecyclerview.HeaderLayoutManagerFixed;

public class HelpFragment extends BaseFragment implements HelpAdapter.HelpItemListener {

	private RecyclerView recyclerView;
	private HelpAdapter helpAdapter;
	
	@Override
	public void onItemClick(HelpItem item) {
		
		// A null path and an empty path both fall through to the email branch.
		if(item.getPath() != null && !item.getPath().isEmpty()){
			Intent intent = new Intent(getActivity(), HelpWebViewActivity.class);
			intent.putExtra("data", item.getPath());
			startActivity(intent);
		}else {
			String subjectTemplate = getString(R.string.email_subject_format);
			String subjectString = String.format(subjectTemplate, getString(R.string.app_name_));
			AppUtils.sendEmail(getActivity(), subjectString ,getString(R.string.email_content_msg));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_help, container, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
		HeaderLayoutManagerFixed layoutManager = new HeaderLayoutManagerFixed(getActivity());
		recyclerView.setLayoutManager(layoutManager);
	    recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
	    helpAdapter = new HelpAdapter(HelpItem.loadHelpItems(getActivity()));
	    // The fragment itself receives item taps through HelpItemListener.
	    helpAdapter.setListener(this);
	    recyclerView.setAdapter(helpAdapter);
		return view;
	}
}
