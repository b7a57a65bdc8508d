/*
 * Holds one raw contact's identifiers, account and display name, and can be passed between Android
 * components as a Parcelable. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so the two must change together. CREATOR is the entry point Android
 * uses to rebuild instances and arrays from a Parcel.
 */
package com.welbelix.sync.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactItem implements Parcelable {
    /**
     * Fields are package-private, so classes in this package can set them directly as well as
     * through the setters.
     */
    long rawId;
    String displayName;
    String accountName;
    long contactId;
    String accountType;

    public ContactItem() {

    }

    /**
     * Both required Creator methods delegate to helper methods that call the protected Parcel
     * constructor or allocate an empty array.
     */
    public static final Creator<ContactItem> CREATOR = new Creator<ContactItem>() {
        @Override
        public ContactItem createFromParcel(Parcel in) {
            return create(in);
        }

        @Override
        public ContactItem[] newArray(int size) {
            return newArrayOf(size);
        }

        public ContactItem create(Parcel p) {
            return new ContactItem(p);
        }

        public ContactItem[] newArrayOf(int size) {
            return new ContactItem[size];
        }
    };

    /**
     * Read order is rawId, accountName, accountType, contactId, displayName; a mismatch with
     * writeToParcel would assign values to the wrong fields without any error.
     */
    protected ContactItem(Parcel p) {
        rawId = p.readLong();
        accountName = p.readString();
        accountType = p.readString();
        contactId = p.readLong();
        displayName = p.readString();
    }

    public long getRawId() {
        return rawId;
    }

    public void setRawId(long id) {
        rawId = id;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setContactId(long id) {
        this.contactId = id;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public long getContactId() {
        return contactId;
    }

    public String getAccountType() {
        return accountType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setAccountType(String type) {
        this.accountType = type;
    }

    @Override
    public String toString() {
        // contactId is left out of this text form.
        return String.format("name : %s, account : %s, type : %s, rawId : %d",
                displayName, accountName, accountType, rawId);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor field for field.
        dest.writeLong(rawId);
        dest.writeString(accountName);
        dest.writeString(accountType);
        dest.writeLong(contactId);
        dest.writeString(displayName);
    }
}
