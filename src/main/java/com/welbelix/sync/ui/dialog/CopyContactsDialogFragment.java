/*
 * Progress dialog that copies the given contacts into an account through
 * ContactSyncManager.syncContacts, doing the work on the io scheduler and delivering values on the
 * main thread. Each emitted Integer is stored in position, the message is refreshed on every fifth
 * value, and completion reports the last position to the hosting activity. position is saved in
 * onSaveInstanceState and restored in onCreate, so a recreated dialog restarts the copy from that
 * offset; onDestroy unsubscribes so the work stops with the fragment.
 */
package com.welbelix.sync.ui.dialog;

import android.accounts.Account;
import android.app.Activity;
import android.os.Bundle;

import com.welbelix.common.ui.dialog.ProgressDialogFragment;
import com.welbelix.icloud.sync.R;
import com.welbelix.sync.support.ContactSyncManager;
import com.welbelix.sync.data.ContactItem;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CopyContactsDialogFragment extends ProgressDialogFragment {
    public static final String TAG = CopyContactsDialogFragment.class.getSimpleName();
    /**
     * Last progress value from the sync; it also serves as the list offset to resume from.
     */
    int position = 0;

    CopyProgressListener listener;

    public interface CopyProgressListener {
        void onProgress(int position);
    }

    private ContactSyncManager contactCopier;
    private Subscription subscription;

    /**
     * Items and account travel in the arguments Bundle, so they are available again when the
     * fragment is recreated.
     */
    public static CopyContactsDialogFragment newInstance(ArrayList<ContactItem> items, Account account) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("ITEMS", items);
        bundle.putParcelable("ACCOUNT", account);
        CopyContactsDialogFragment fragment = new CopyContactsDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        contactCopier = new ContactSyncManager(getActivity());

        final String copiedMsg = getString(R.string.copy_contact_copied_msg);

        final List<ContactItem> items = getArguments().getParcelableArrayList("ITEMS");

        // Resume from the saved position after a restore
        List<ContactItem> query;
        if (position == 0) {
            query = items;
        } else {
            // For example, 20 items with position 7 restart at items 7 to 19; this relies on
            // onCreate having already restored position.
            query = items.subList(position, items.size());
        }

        Account account = getArguments().getParcelable("ACCOUNT");
        subscription = contactCopier.syncContacts(query, account)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                        // Reports the last stored progress value, not the size of the list.
                        listener.onProgress(position);
                    }

                    @Override
                    public void onNext(Integer integer) {
                        showProgress(integer);
                    }

                    // For example, values 1 to 12 change the text only at 5 and 10, formatting
                    // copiedMsg with that number, while position still tracks every value.
                    public void showProgress(Integer position) {
                        CopyContactsDialogFragment.this.position = position;
                        if (CopyContactsDialogFragment.this.position % 5 == 0) {
                            String msg = String.format(copiedMsg, CopyContactsDialogFragment.this.position);
                            updateMessage(msg);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        t.printStackTrace();
                        // Any error, a SyncException too, closes the dialog.
                        dismiss();
                    }
                });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof CopyProgressListener) {
            listener = (CopyProgressListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("INDEX", 0);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null if onActivityCreated never ran.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under INDEX, the key onCreate reads back.
        outState.putInt("INDEX", position);
    }
}
