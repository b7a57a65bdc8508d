/*
 * Shows the contacts of the Android account passed to newInstance as a multi-choice list, and
 * returns the checked ones to the calling activity. Each onStart reloads the list through an Rx
 * query that runs on the io scheduler and delivers on the main thread into ContactListAdapter.
 * Photos come from an ImageWorker whose processBitmap reads each one from the contacts provider,
 * and fling scrolling pauses that work. The ListView keeps checked positions, and row clicks copy
 * that state into each ContactInfo so it survives refiltering by the search view. The host
 * activity must implement ErrorListener, which receives query failures.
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
import android.content.res.Resources;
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

import com.welbelix.sync.contacts.ContactInfo;
import com.welbelix.sync.contacts.ContactQueryFactory;
import com.welbelix.sync.contacts.FeatureCheck;
import com.welbelix.sync.contacts.ImageWorker;
import com.welbelix.sync.data.ContactItem;
import com.welbelix.sync.res.R;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class ContactsListFragment extends ListFragment implements AdapterView.OnItemClickListener{
	
	ContactQueryFactory repository;
    ErrorListener host;
    /**
     * The running contact query; replaced on each load and cancelled in onDestroyView.
     */
    Subscription loadSubscription;
    private ProgressBar progressBar;
	private ContactListAdapter contactsAdapter;
	private SearchView searchView;
	private ImageWorker photoLoader;
    private boolean searchHidden = false;
    private boolean allSelected = false;

    /**
     * Returns the contact's photo scaled toward a square of preferredImageSize pixels, or null
     * when the fragment is detached or the contact has no photo. The URI is the contact's photo
     * directory, e.g. id 42 gives the contacts content URI plus /42/photo.
     */
    private Bitmap loadPhoto(Long contactId, int preferredImageSize) {

		Bitmap bitmap = null;
		if(!isAdded() || getActivity() == null) {
            return null;
		}

        AssetFileDescriptor fd = null;
        try {
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            uri = ContentUris.withAppendedId(uri, contactId);
            uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            fd = getActivity().getContentResolver().openAssetFileDescriptor(uri, "r");

            FileDescriptor fileDescriptor = fd.getFileDescriptor();
            if (fileDescriptor != null) {
                bitmap = ImageWorker.decodeSampledBitmapFromDescriptor(fileDescriptor, preferredImageSize, preferredImageSize);
            }
        } catch (FileNotFoundException e) {
            // no photo for this contact
        } finally {
            // The descriptor is closed whether decoding succeeded or not; a failed close is
            // ignored.
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                }
            }
        }
		return bitmap;
	}
	
	public static ContactsListFragment newInstance(Account androidAccount) {
		ContactsListFragment fragment = new ContactsListFragment();
		Bundle data = new Bundle();
        // loadContacts reads the account back under this same key.
        data.putParcelable("ACCOUNT_TYPE", androidAccount);
		fragment.setArguments(data);
		return fragment;
	}

	private void loadContacts(){
		
		// Old rows are cleared first so they are not shown while the new query runs.
		contactsAdapter.clearContacts();
		progressBar.setVisibility(View.VISIBLE);
		// A query still running from an earlier start must not replace the new list.
		if (loadSubscription != null) {
			loadSubscription.unsubscribe();
		}
		// The query runs on the io scheduler and its results arrive on the main thread, where the
		// adapter and progress bar may be touched.
		loadSubscription = repository.createQuery(R.id.menuAllContact).observeContacts(getActivity(), (Account)getArguments().getParcelable("ACCOUNT_TYPE")).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<ContactInfo>>(){

			@Override
			public void onCompleted() {
				// The progress bar shown in loadContacts is hidden here and also in onError.
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onError(Throwable e) {
				host.onError(e);
				progressBar.setVisibility(View.GONE);
			}
			
			@Override
			public void onNext(List<ContactInfo> value) {
				// Each emitted list replaces the adapter's contents; a null list is skipped.
				showContacts(value);
			}

			public void showContacts(List<ContactInfo> contacts) {
				if(contacts != null){
					contactsAdapter.setContacts(contacts);
				}
			}
		});
	}

	/**
	 * Resolves the theme's preferred list item height to pixels for this display, e.g. 64dp at a
	 * density of 2 gives 128; it sizes the ImageWorker's photos.
	 */
	private int getPreferredItemHeight() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getActivity().getTheme();
        theme.resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return (int) typedValue.getDimension(dm);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(contactsAdapter);
        getListView().setOnItemClickListener(this);
        // Photo loading is paused only during a fling and resumed on any other scroll state, so
        // idle or touch scrolling still loads photos.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    photoLoader.setPauseWork(true);
                } else {
                    photoLoader.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // The ListView, not the adapter, owns checked state by row position; rows are not
        // focusable so clicks reach onItemClick.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setItemsCanFocus(false);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement ErrorListener.
		host = (ErrorListener)activity;
	}

    public interface ErrorListener {
        void onError(Throwable e);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		repository = new ContactQueryFactory();
		// processBitmap receives the contact id that the adapter passes to loadImage and loads the
		// photo at the worker's image size.
		photoLoader = new ImageWorker(getActivity(), getPreferredItemHeight()) {
			@Override
			protected Bitmap processBitmap(Object data) {
				return loadPhoto((Long) data, getImageSize());
			}
		};
		photoLoader.setLoadingImage(R.drawable.ic_contact_picture_holo_light);
		photoLoader.setImageCache(getActivity().getSupportFragmentManager(), 0.1f);

        // The adapter starts empty; onStart fills it through loadContacts.
        contactsAdapter = new ContactListAdapter(getActivity(), new ArrayList<ContactInfo>(),photoLoader);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.icloud_list_menu, menu);
		
		MenuItem searchMenu = menu.findItem(R.id.menu_search);
		if(searchHidden){
			searchMenu.setVisible(false);
		}
		
		// Without SearchView support no listener is set, and the search item falls back to the
		// activity's search request in onOptionsItemSelected.
		if(FeatureCheck.isSearchViewSupported()){
			SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			searchView = (SearchView)searchMenu.getActionView();
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting is consumed with no action, since filtering already follows every
                    // text change.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Called when the action bar search text has changed
                    String query = !TextUtils.isEmpty(newText) ? newText : null;
                    // Empty text clears the search, so clearing the query shows the whole list again.
                    contactsAdapter.filter(query, getListView());
                    // The adapter keeps the query for highlighting; null turns highlighting off.
                    contactsAdapter.setSearchText(query);
                    return true;
                }
            });
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.contact_list_fragment, container, false);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
        if(loadSubscription != null){
            loadSubscription.unsubscribe();
        }
    }
	
	/**
	 * Copies the row's new checked state into its contact, so filter can restore checks after the
	 * rows change.
	 */
	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long selectedId) {
		((ContactInfo) contactsAdapter.getItem(position)).setSelected(getListView().isItemChecked(position));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getItemId() == R.id.menuSelectAll){
			
			// Each press flips between checking and unchecking everything.
			allSelected = !allSelected;
            // Clearing the query with submit set also fires onQueryTextChange with empty text,
            // which starts refiltering to the full list.
            searchView.setQuery("", true);
			ListView listView = getListView();
			for(int i=0; i<listView.getCount(); i++){
				listView.setItemChecked(i, allSelected);
			}
			// Marks every loaded contact, not only the visible rows, so checks come back after
			// later filtering.
			this.contactsAdapter.setAllSelected(allSelected);
		
		}else if(item.getItemId() == R.id.menu_search){
			
			if(!FeatureCheck.isSearchViewSupported()){
				getActivity().onSearchRequested();
			}
		}else if(item.getItemId() == R.id.menuDone){
			
			// Each checked position maps to the adapter's visible contact at that position; e.g.
			// checked rows 0 and 2 of three give two items.
			int count = getListView().getCount();
			SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
			ArrayList<ContactItem> contactItems = new ArrayList<ContactItem>();
			for(int i=0; i<count; i++){
				if(checkedItems.get(i)){
					ContactInfo contactInfo = (ContactInfo)this.contactsAdapter.getItem(i);
					if(contactInfo != null){
						ContactItem contactItem = new ContactItem();
						contactItem.setAccountName(contactInfo.getAccountName());
						contactItem.setAccountType(contactInfo.getAccountType());
						contactItem.setRawId(contactInfo.getRawId());
						contactItem.setDisplayName(contactInfo.getDisplayName());
						contactItem.setContactId(contactInfo.getContactId());
						contactItems.add(contactItem);
						Log.v("ContactsListFragment", contactInfo.getDisplayName());
					}
				}
			}
			
			// The result carries the chosen contacts under "result" and the value 2 under "TYPE",
			// then the activity finishes.
			Intent data = new Intent();
			data.putParcelableArrayListExtra("result", contactItems);
			data.putExtra("TYPE", 2);
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
		// The superclass result is returned even for items handled here.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
        // Resumes photo loading in case the fragment pauses mid-fling, when no later scroll event
        // would unpause it.
        photoLoader.setPauseWork(false);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		
	}
	@Override
	public void onStart() {
		super.onStart();
		// Reloads on each start, so returning to the screen refreshes the list.
		loadContacts();
	}
}
