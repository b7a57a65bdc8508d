/*
 * Hosts one contact list fragment for an account and reports its load errors. The intent from
 * createIntent carries the account and a type: type 1, also the default when the extra is missing,
 * shows ExceptListFragment, and any other value shows ContactsListFragment. A fragment's onError
 * stores the error and opens a confirm dialog; confirming emails a stack trace, and anything else
 * closes the activity.
 */
package com.welbelix.sync.ui;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.welbelix.common.util.AppUtils;
import com.welbelix.icloud.sync.R;
import com.welbelix.sync.ui.dialog.ConfirmDialogFragment;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ContactsListActivity extends AppCompatActivity implements ConfirmDialogFragment.ConfirmListener,
        ExceptListFragment.ErrorListener,
        ContactsListFragment.ErrorListener{

    /**
     * The extra keys here must match the ones read in onCreate; the account travels as a
     * Parcelable.
     */
    public static Intent createIntent(Context context, Account account,int type){
        Intent intent = new Intent(context, ContactsListActivity.class);
        intent.putExtra("ACCOUNT_TYPE", account);
        intent.putExtra("TYPE", type);
        return intent;
    }

    /**
     * Holds the last failure from either fragment until the user answers the confirm dialog.
     */
    Throwable error;

    @Override
    public void onError(Throwable error) {
        this.error = error;
        ConfirmDialogFragment.newInstance(R.string.error_unknown_title, R.string.error_unknown_msg, 0)
                .show(getSupportFragmentManager(), ConfirmDialogFragment.class.getSimpleName());
    }

    @Override
    public void onConfirmResult(boolean confirm, int type) {
        // Confirming with no stored error, or declining, ends up in finish.
        if(confirm && error != null) {
            String subject = String.format(getString(R.string.email_subject_format), "Contact report");
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            error.printStackTrace(printWriter);
            String stackTrace = stringWriter.toString();
            // Only the first 350 characters of the trace go into the email body.
            if(stackTrace != null && stackTrace.length() > 350){
                stackTrace = stackTrace.substring(0, 350);
            }
            AppUtils.sendEmail(this, subject, stackTrace);
        }else{
            this.finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // On recreation the fragment manager restores the fragment already added, so adding again
        // would stack a second list.
        if(savedInstanceState == null) {
            int type = getIntent().getIntExtra("TYPE", 1);
            ListFragment listFragment;
            if(type == 1){
                listFragment = ExceptListFragment.newInstance((Account)getIntent().getParcelableExtra("ACCOUNT_TYPE"));
            }else{
                listFragment = ContactsListFragment.newInstance((Account)getIntent().getParcelableExtra("ACCOUNT_TYPE"));
            }
            getSupportFragmentManager().beginTransaction().add(R.id.flContainer, listFragment, ExceptListFragment.class.getSimpleName()).commit();
        }
    }

    /**
     * Returning false without calling super keeps the system search dialog from opening.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
