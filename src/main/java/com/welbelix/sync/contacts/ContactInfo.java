/*
 * Holds one contact row as the query classes read it: contact and raw contact ids, display name
 * and account. It also has a selected flag, which those queries leave false; only setSelected
 * changes it.
 */
package com.welbelix.sync.contacts;

public class ContactInfo {
	
	private long contactId;
	private long rawId;
	private String displayName;
	private String accountType;
	private String accountName;

	private boolean selected;
	
	public String getAccountType() {
		return accountType;
	}
	public void setContactId(long id) {
		this.contactId = id;
	}
	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public boolean isSelected() {
		return selected;
	}
	
	public String getAccountName() {
		return accountName;
	}
	public void setRawId(long id) {
		this.rawId = id;
	}
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public long getContactId() {
		return contactId;
	}
	public long getRawId() {
		return rawId;
	}
	@Override
	public String toString() {
		// Shows the display name when one is set and otherwise falls back to Object's default
		// text.
		return (displayName!=null)?displayName:super.toString();
	}
}
