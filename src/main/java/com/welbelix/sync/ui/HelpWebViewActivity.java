package com.welbelix.sync.ui;

import android.os.Bundle;

import com.welbelix.sync.ui.base.HostFragmentActivity;

/**
 * Shows the page whose URL is in the "data" extra, titled with "data1" when that is given.
 */
public class HelpWebViewActivity extends HostFragmentActivity implements WebViewFragment.WebViewHost {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("data1");
        if (title != null) {
            setTitle(title);
        }
        // The fragment is retained, so after recreation the fragment manager already holds it.
        if (savedInstanceState == null) {
            replaceFragment(WebViewFragment.newInstance(getIntent().getStringExtra("data"), false),
                    WebViewFragment.class.getSimpleName());
        }
    }
}
