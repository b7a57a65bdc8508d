/*
 * Activity that sets a layout with its toolbar as the action bar and hosts fragments in the
 * flContainer view. Both helpers commit at once without adding to the back stack.
 */
package com.welbelix.sync.ui.base;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.welbelix.icloud.sync.R;

public class HostFragmentActivity extends BaseActivity {

    /**
     * replace removes fragments already in flContainer before adding this one, whereas add keeps
     * them, so several can stack.
     */
    public void replaceFragment(BaseFragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction().replace(R.id.flContainer, fragment, tag).commit();
    }

    public void addFragment(BaseFragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction().add(R.id.flContainer, fragment, tag).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_fragment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
    }
}
