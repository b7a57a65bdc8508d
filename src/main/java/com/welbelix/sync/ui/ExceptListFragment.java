/*
 * Lists the contacts of one account with multiple choice, loads them in the background for the
 * chosen filter, and returns the checked ones to the caller as ContactItem parcels. onCreate
 * builds the adapter and photo loader, onCreateView finds the progress bar, onActivityCreated
 * wires the list, and onStart calls loadContacts, which needs all three. The active filter is a
 * menu item id kept in filterType. It is saved across recreation and used both as the query key
 * and to disable its own menu entry. Load errors go to the host activity through ErrorListener.
 */
package com.welbelix.sync.ui;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.welbelix.icloud.sync.R;
import com.welbelix.sync.contacts.ContactInfo;
import com.welbelix.sync.contacts.ContactQueryFactory;
import com.welbelix.sync.contacts.FeatureCheck;
import com.welbelix.sync.contacts.ImageWorker;
import com.welbelix.sync.data.ContactItem;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ExceptListFragment extends ListFragment
        implements AdapterView.OnItemClickListener {
    private ContactListAdapter adapter;
    private ProgressBar progressBar;
    private boolean searchHidden = false;
    /**
     * Flipped by each Select All tap, so taps alternate between checking and unchecking every row.
     */
    private boolean allSelected = false;
    private SearchView searchView;
    private ImageWorker imageLoader;

    public static ExceptListFragment newInstance(Account account) {
        ExceptListFragment fragment = new ExceptListFragment();
        Bundle arguments = new Bundle();
        // loadContacts reads the account back from this key.
        arguments.putParcelable("ACCOUNT_TYPE", account);
        fragment.setArguments(arguments);
        return fragment;
    }

    ContactQueryFactory contactLoader;
    /**
     * Holds the id of the selected filter menu item, starting with visible contacts only.
     */
    int filterType = R.id.menuVisibleContact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null){
            filterType = savedInstanceState.getInt("INVISIBLE_CONTACT", R.id.menuVisibleContact);
        }
        setHasOptionsMenu(true);
        contactLoader = new ContactQueryFactory();
        // Photos are sized to the list row height; processBitmap expects the request data to be a
        // Long contact id.
        imageLoader = new ImageWorker(getActivity(), getPreferredItemHeight()) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadPhoto((Long) data, getImageSize());
            }
        };
        imageLoader.setLoadingImage(R.drawable.ic_contact_picture_holo_light);
        imageLoader.setImageCache(getActivity().getSupportFragmentManager(), 0.1f);
        // The adapter starts empty and is filled by loadContacts.
        adapter = new ContactListAdapter(getActivity(), new ArrayList<ContactInfo>(), imageLoader);
    }

    /**
     * Opens the contact's photo under its Contacts URI and photo directory for reading, and
     * decodes it scaled toward size by size. Returns null when the fragment is detached, when the
     * contact has no photo (FileNotFoundException) or when no descriptor comes back. The
     * descriptor is closed in finally either way.
     */
    private Bitmap loadPhoto(Long contactId, int size){
        Bitmap bitmap = null;
        // The loader may call this after the fragment has left its activity, when there is no
        // content resolver to use.
        if(isAdded() && getActivity() != null) {
            AssetFileDescriptor afd = null;
            try {
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                afd = getActivity().getContentResolver().
                        openAssetFileDescriptor(photoUri, "r");
                FileDescriptor fileDescriptor = afd.getFileDescriptor();
                if (fileDescriptor != null) {
                    bitmap = ImageWorker.decodeSampledBitmapFromDescriptor(fileDescriptor,
                            size, size);
                }
            } catch (FileNotFoundException e) {
            } finally {
                try {
                    if (afd != null) afd.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    /**
     * Converts the theme's preferred list item height to pixels with the display metrics; for
     * example, 64dp at a density of 2.0 gives 128, and the cast truncates any fraction.
     */
    private int getPreferredItemHeight() {
        TypedValue outValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, outValue, true);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return (int) outValue.getDimension(metrics);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_list_menu, menu);
        final MenuItem mi = menu.findItem(R.id.menu_search);
        // searchHidden keeps the search item in the menu but out of sight.
        if(searchHidden) {
            mi.setVisible(false);
        }
        // Where a SearchView is supported, it is bound to the activity's searchable info and
        // filters the adapter on every keystroke.
        if(FeatureCheck.isSearchViewSupported()) {
            SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
            searchView = (SearchView)mi.getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    // Empty or cleared text becomes null, which clears the search and shows the
                    // whole list again.
                    if (TextUtils.isEmpty(newText)) {
                        newText = null;
                    }
                    adapter.filter(newText, getListView());
                    adapter.setSearchText(newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Filtering already follows each change, so submit only consumes the event.
                    return true;
                }
            };
            searchView.setOnQueryTextListener(textChangeListener);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contact_list_fragment, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached here because the list view exists only after onCreateView.
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Photo decoding pauses during a fling and resumes on idle or touch scroll, which
                // keeps fast scrolling smooth.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    imageLoader.setPauseWork(true);
                } else {
                    imageLoader.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
        // Multiple choice keeps checked positions in the list view, and Done reads them back.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        // Non-focusable rows let taps reach onItemClick.
        getListView().setItemsCanFocus(false);
    }

    Subscription subscription;
    ErrorListener callback;

    public interface ErrorListener{
        void onError(Throwable e);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement ErrorListener, otherwise this cast throws ClassCastException.
        callback = (ErrorListener)activity;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Runs on every start, so coming back to the fragment clears and reloads the list.
        loadContacts();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops pending results from touching the progress bar and list after their views are
        // gone.
        if(subscription != null){
            subscription.unsubscribe();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        bundle.putInt("INVISIBLE_CONTACT", filterType);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menuVisibleContact ||
                item.getItemId() == R.id.menuAllContact || item.getItemId() == R.id.menuGoogleContact) {
            // Invalidating the menu makes onPrepareOptionsMenu disable the newly chosen filter.
            filterType = item.getItemId();
            getActivity().invalidateOptionsMenu();
            // The new filter lists other rows, so the old checks go.
            getListView().clearChoices();
            loadContacts();
        }
        // This is an independent if, so after a filter change the chain below still runs but
        // matches nothing for that id.
        if (item.getItemId() == R.id.menuSelectAll) {
            allSelected = !allSelected;
            // Clearing and submitting an empty query resets the filter through onQueryTextChange,
            // so every contact is in the list before all rows are checked.
            searchView.setQuery("", true);
            ListView listView = getListView();
            for(int index=0; index< listView.getCount(); index++){
                listView.setItemChecked(index, allSelected);
            }
            adapter.setAllSelected(allSelected);
        }else if (item.getItemId() == R.id.menu_search) {
            if (!FeatureCheck.isSearchViewSupported()) {
                getActivity().onSearchRequested();
            }
        } else if(item.getItemId() == R.id.menuDone) {
            // Walks every row and copies each checked ContactInfo into a ContactItem; positions
            // missing from the checked array read as false. The list goes back under the key
            // result with RESULT_OK, and the activity finishes.
            int count = getListView().getCount();
            SparseBooleanArray checked = getListView().getCheckedItemPositions();
            ArrayList<ContactItem> resultList = new ArrayList<>();
            for(int index=0; index < count; index++){
                if(checked.get(index)){
                    ContactInfo contactInfo = (ContactInfo)adapter.getItem(index);
                    if(contactInfo != null) {
                        ContactItem contactItem = new ContactItem();
                        contactItem.setAccountName(contactInfo.getAccountName());
                        contactItem.setAccountType(contactInfo.getAccountType());
                        contactItem.setRawId(contactInfo.getRawId());
                        contactItem.setDisplayName(contactInfo.getDisplayName());
                        contactItem.setContactId(contactInfo.getContactId());
                        resultList.add(contactItem);
                        Log.v("ContactsListFragment", contactInfo.getDisplayName());
                    }
                }
            }

            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("result", resultList);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the row's checked state onto its ContactInfo so the adapter's model follows the list
     * view.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        ((ContactInfo) adapter.getItem(index)).setSelected(getListView().isItemChecked(index));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Enables all three filters, then disables the active one so it cannot be picked again.
        menu.findItem(R.id.menuVisibleContact).setEnabled(true);
        menu.findItem(R.id.menuAllContact).setEnabled(true);
        menu.findItem(R.id.menuGoogleContact).setEnabled(true);

        menu.findItem(filterType).setEnabled(false);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Resumes photo work so that leaving mid-fling does not keep the loader paused.
        imageLoader.setPauseWork(false);
    }

    // Loads the contacts for the current filter in the background and shows them in the list
    private void loadContacts() {
        adapter.clearContacts();
        progressBar.setVisibility(View.VISIBLE);
        // Only the visible-contacts filter hides invisible contacts; the other two filters include
        // them.
        boolean showInvisible = filterType != R.id.menuVisibleContact;
        // A query still running for an earlier filter or start must not replace the new list.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // The query runs on the io scheduler and reports on the main thread. Each emitted list
        // replaces the adapter's contents, a null list is skipped, and the progress bar hides on
        // completion or error. Errors also go to the host, which in ContactsListActivity opens a
        // report dialog.
        subscription = contactLoader.createQuery(filterType)
                .observeContacts(getActivity(), (Account)getArguments().getParcelable("ACCOUNT_TYPE"), showInvisible)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<ContactInfo>>() {
                    @Override
                    public void onCompleted() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError(e);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(List<ContactInfo> contacts) {
                        onContacts(contacts);
                    }

                    public void onContacts(List<ContactInfo> contacts) {
                        if (contacts != null) {
                            adapter.setContacts(contacts);
                        }
                    }
                });
    }
}
