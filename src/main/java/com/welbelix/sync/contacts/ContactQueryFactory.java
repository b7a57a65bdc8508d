/*
 * Maps a menu item id to a query: the all-contacts item gives AllContactsQuery, the Google and
 * visible items both give GoogleContactQuery, and any other id returns null.
 */
package com.welbelix.sync.contacts;

import com.welbelix.sync.res.R;

public class ContactQueryFactory {
	public ContactQuery createQuery(int id) {
		ContactQuery contactQuery = null;
		
		if(id == R.id.menuAllContact) {
			contactQuery = new AllContactsQuery();
		} else if(   id == R.id.menuGoogleContact
				|| id == R.id.menuVisibleContact
				) {    
			contactQuery = new GoogleContactQuery();
		} 
		return contactQuery;
	}
}
