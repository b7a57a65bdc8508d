/*
 * Backs a contact list with two lists: allContacts holds every loaded contact, and visibleContacts
 * holds the rows shown, which getFilter refills by a case-insensitive name match. setContacts and
 * clearContacts change both lists and redraw. getView draws each row through a view holder,
 * highlights the search text in the name, shows a SIM icon for some account types and asks the
 * ImageWorker for the photo. setSearchText only stores the text, which getView reads on the next
 * redraw, so it is paired with filter.
 */
package com.welbelix.sync.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.welbelix.sync.contacts.ContactInfo;
import com.welbelix.sync.contacts.ImageWorker;
import com.welbelix.sync.res.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ContactListAdapter extends BaseAdapter implements Filterable {

	/**
	 * Account types whose rows show the SIM icon in getView, matched by exact string equality.
	 */
	private List<String> simPackages = new ArrayList<String>(Arrays.asList("com.android.contacts.sim","com.anddroid.contacts.sim","vnd.sec.contact.sim"));
	
	Context context;
	
	List<ContactInfo> allContacts;
	List<ContactInfo> visibleContacts;
	
	private TextAppearanceSpan highlightSpan;
	private LayoutInflater inflater;
	private ImageWorker photoLoader;
    private String searchText;

    public ContactListAdapter(Context context, List<ContactInfo> contacts, ImageWorker photoLoader) {
		
		this.context = context;
		// visibleContacts is the caller's list object itself, while allContacts is a separate
		// copy, so the filter can clear visibleContacts and refill it from allContacts without
		// losing data.
		this.visibleContacts = contacts;
		this.allContacts = new ArrayList<ContactInfo>(contacts);
		this.inflater = LayoutInflater.from(context);
		this.highlightSpan = new TextAppearanceSpan(context, R.style.searchTextHiglight);
        this.photoLoader = photoLoader;
	}

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ContactViewHolder {

        public ContactViewHolder(View view) {
            nameView = (TextView) view.findViewById(android.R.id.text1);
            subtitleView = (TextView) view.findViewById(android.R.id.text2);
            photoView = (QuickContactBadge) view.findViewById(android.R.id.icon);
            simIcon = view.findViewById(R.id.ivSim);
        }

        TextView nameView;
        TextView subtitleView;
        QuickContactBadge photoView;
        View simIcon;
    }

    /**
     * Returns where the search text starts in the name, ignoring case, or -1 when no search text
     * is set or it is not found; e.g. name "Anna Berg" and search "BER" give 5.
     */
    private int indexOfSearchText(String contact) {
        if (!TextUtils.isEmpty(searchText)) {
            return contact.toLowerCase(Locale.getDefault()).indexOf(searchText.toLowerCase(Locale.getDefault()));
        } else {
            return -1;
        }
    }

	public void clearContacts(){
		visibleContacts.clear();
		allContacts.clear();
		notifyDataSetChanged();
	}
		
	public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

	public void setContacts(List<ContactInfo> contacts){
		visibleContacts.clear();
		visibleContacts.addAll(contacts);
		allContacts.clear();
		allContacts.addAll(contacts);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Marks every loaded contact, including ones hidden by the current filter; it does not redraw
	 * or touch the list's checked rows.
	 */
	public void setAllSelected(boolean selected){
		for(ContactInfo contact : allContacts){
			contact.setSelected(selected);
		}
	}
	
	@Override
	public int getCount() {
		return visibleContacts == null ? 0 : visibleContacts.size();
	}

	/**
	 * Filters by the text, then checks the list's rows whose contacts are selected, so checks
	 * follow the contacts and not the positions they had before.
	 */
	public void filter(CharSequence text, final ListView listView) {
		getFilter().filter(text, new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				// The listener runs after publishResults has refilled visibleContacts, so count
				// equals its size and each index is a valid row.
				for (int i = 0; i < count; i++) {
					listView.setItemChecked(i, visibleContacts.get(i).isSelected());
				}
			}
		});
	}

	@Override
	public Filter getFilter() {
		// Android runs performFiltering on a worker thread and publishResults on the main thread;
		// a new Filter is built on each call and holds no state of its own.
		return new Filter() {
			
			@Override
			protected void publishResults(CharSequence search, FilterResults searchResults) {
				visibleContacts.clear();
				// For an empty search the values are allContacts itself, a different list from
				// visibleContacts, so clearing first does not empty the source.
				visibleContacts.addAll((List<ContactInfo>) searchResults.values);
				notifyDataSetChanged();
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence search) {
				FilterResults searchResults = new FilterResults();
                if (search == null || search.length() == 0) {
                    searchResults.values = allContacts;
                    searchResults.count = allContacts.size();
                } else {
                    List<ContactInfo> contacts = new ArrayList<ContactInfo>();
                    // The name test ignores case, as the highlight in getView does.
                    String text = search.toString().toLowerCase(Locale.getDefault());
                    for (ContactInfo contact : allContacts) {
                        // Contacts with no display name never match a non-empty search.
                        if (contact.getDisplayName() != null
                                && contact.getDisplayName().toLowerCase(Locale.getDefault()).contains(text)) {
                            contacts.add(contact);
                        }
                    }
                    searchResults.values = contacts;
                    searchResults.count = contacts.size();
                }
				return searchResults;
			}
		};
	}

	@Override
	public Object getItem(int position) {
		return visibleContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so they change whenever the filter changes the rows.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup container) {

	    ContactViewHolder viewHolder;
		if (view == null) {
			view = inflater.inflate(R.layout.contact_list_item, container, false);
            viewHolder = new ContactViewHolder(view);
			view.setTag(viewHolder);
		}else {
			viewHolder = (ContactViewHolder) view.getTag();
		}
		
		ContactInfo contact = visibleContacts.get(position);
        int match = indexOfSearchText(contact.getDisplayName());

		// Visibility is set on both branches because a recycled row keeps whatever the previous
		// contact set.
		if(simPackages.contains(contact.getAccountType())){
			viewHolder.simIcon.setVisibility(View.VISIBLE);
		}else {
			viewHolder.simIcon.setVisibility(View.GONE);
		}

        // The subtitle shows only when search text is set but the name does not contain it; a
        // highlighted match or an empty search hides it.
        if (match == -1) {
            viewHolder.nameView.setText(contact.getDisplayName());
            if (TextUtils.isEmpty(searchText)) {
                viewHolder.subtitleView.setVisibility(View.GONE);
            } else {
                viewHolder.subtitleView.setVisibility(View.VISIBLE);
            }
         } else {
             final SpannableString spannableName = new SpannableString(contact.getDisplayName());
             // The span starts at the match and covers as many characters as the search text; e.g.
             // match 5 and search "ber" cover characters 5 up to 8.
             spannableName.setSpan(highlightSpan, match, match + searchText.length(), 0);

             viewHolder.nameView.setText(spannableName);
             viewHolder.subtitleView.setVisibility(View.GONE);
         }
		
		photoLoader.loadImage(contact.getContactId(), viewHolder.photoView);
		// Stores the contact on the row under a keyed tag, apart from the holder kept in the plain
		// tag.
		view.setTag(R.id.flContainer, contact);
		
		return view;
	}
}
